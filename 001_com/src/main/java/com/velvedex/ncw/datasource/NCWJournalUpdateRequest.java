/*
 * Builds one SQL batch that writes the same journal text against each given row identifier and
 * then syncs the journal table. The text is cut into 255-character chunks spread over sixteen
 * columns. Each insert carries the row id, the user id, a UTC seconds timestamp and a key built
 * from those three. The table reference, user id, entry and row ids must all be set before getSQL,
 * which reads them.
 */
package com.velvedex.ncw.datasource;

import com.velvedex.ncw.datasource.config.NCWUserIdentifier;
import com.velvedex.ncw.datasource.db.NCWTableReference;

import java.text.MessageFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class NCWJournalUpdateRequest extends NCWSimpleSQLUpdateRequest
    implements NCWRowIdentifierProvider
{
    protected NCWTableReference _tableReference = new NCWTableReference("alerts", "journal");
    /**
     * The insert has 16 text columns, so an entry longer than 16 * 255 = 4080 characters keeps
     * only its first 16 chunks.
     */
    protected static final int MAX_JOURNAL_CHUNK = 255;

    /**
     * MessageFormat turns each doubled single quote into one literal quote, so {1} and {5} to {20}
     * land inside quoted SQL strings, while {2} to {4} are unquoted numbers.
     */
    protected static final String SQL_BASE =
        "insert into {0} values ( "
        +"''{1}'',{2},{3},{4},"
        +"''{5}'',''{6}'',''{7}'',''{8}'',''{9}''," // u0 - u4
        +"''{10}'',''{11}'',''{12}'',''{13}'',''{14}''," // u5 - u9
        +"''{15}'',''{16}'',''{17}'',''{18}'',''{19}''," // u10 - u14
        +"''{20}''" // u15
        +" ); ";

    protected static final String SYNC_SQL_BASE =
        "sync table {0};";

    protected String _journalEntry = "";
    protected Object[] _rowIds     = null;
    protected NCWUserIdentifier _userId = null;

    public void setTableReference(NCWTableReference ref)
        throws NullPointerException,IllegalArgumentException {
      // Both names are required because getSQL joins them as "database.table".
      if(ref == null)
        throw new NullPointerException();
      if(ref.getDatabaseName() == null || "".equals(ref.getDatabaseName()) ||
         ref.getTableName() == null || "".equals(ref.getTableName()))
        throw new IllegalArgumentException("Expected database and table names!");
      _tableReference = ref;
    }

    public NCWTableReference getTableReference() {
      return _tableReference;
    }

    public int getUpdateType() {
        return 1;
    }

    public void setJournalEntry(String journalEntry)
        throws NullPointerException
    {
        if(journalEntry == null)
            throw new NullPointerException();
        _journalEntry = journalEntry;
    }

    public String getJournalEntry()
    {
        return _journalEntry;
    }

    public void setUserID(NCWUserIdentifier uid)
        throws NullPointerException
    {
        if(uid == null)
            throw new NullPointerException();
        _userId = uid;
    }

    public void setRowIdentifiers(Object[] rowIds)
    {
        this._rowIds = rowIds;
    }

    public Object[] getRowIdentifiers()
    {
        return _rowIds;
    }

    public NCWUserIdentifier getUserId()
    {
        return _userId;
    }

    public String getSQL()
    throws NullPointerException {
      StringBuffer concatonatedEntries = new StringBuffer();
      Object[] serialNums    = this.getRowIdentifiers();
      String           journalEntry = this.getJournalEntry();
      // Throws NullPointerException if setUserID was never called.
      Integer          userId       = new Integer( this.getUserId().getId() );
      NCWTableReference tableRef = this.getTableReference();
      String tableStr = tableRef.getDatabaseName() + "." + tableRef.getTableName();

      // A null array stops here; an empty array yields only the sync statement.
      if( serialNums == null )
        throw new NullPointerException("No row ids!");
      String[] cutJournalEntry;
      // split the journal entry into chunks of MAX_JOURNAL_CHUNK characters
      if( journalEntry.length() > MAX_JOURNAL_CHUNK ) {
        // For a 600-character entry, chunks is 2 and 2 * 255 = 510, not 600, so the array gets 3
        // slots: the loop fills two 255-character chunks and the remaining 90 characters go last.
        // An entry of exactly 510 characters gets 2 full chunks.
        int chunks = journalEntry.length() / MAX_JOURNAL_CHUNK;
        if( chunks * MAX_JOURNAL_CHUNK == journalEntry.length() )
          cutJournalEntry = new String[chunks];
        else
          cutJournalEntry = new String[chunks+1];
        String head = "";
        String tail = journalEntry;
        for(int i = 0; i < (cutJournalEntry.length - 1) ; i++) {
          head = tail.substring( 0, MAX_JOURNAL_CHUNK );
          tail = tail.substring( MAX_JOURNAL_CHUNK );
          cutJournalEntry[i] = head;
        }
        cutJournalEntry[cutJournalEntry.length-1] = tail;
      } else {
        cutJournalEntry = new String[] {journalEntry};
      }

      Object[] args;

      // The timestamp (seconds, UTC) is taken from Java rather than the database.
      Date timestampSource = Calendar.getInstance(TimeZone.getTimeZone("UTC")).getTime();
      // Date.getTime is milliseconds since the epoch in any zone; integer division keeps whole
      // seconds.
      long ltimeStamp = (timestampSource.getTime() / 1000);

      int argBase=4;
      for(int n = 0; n < serialNums.length; n++)
      {
        // Slot 0 holds the table; slots 1 to 4 hold the key, serial, user and time; slots 5 to 20
        // hold the sixteen journal columns.
        args = new Object[21];

        String serial = toSerialLiteral(serialNums[n]);
        int i = 0;
        args[i++] = tableStr;
        // For serial 42, user 7 and time 1000 the key is "42:7:1000".
        args[i++] = serial +":"+userId+":"+ltimeStamp;
        args[i++] = serial;
        // These are passed as strings because MessageFormat would format a Number with locale
        // grouping, for example 12345 as "12,345", which would break the statement.
        args[i++] = ""+userId.intValue();
        args[i++] = ""+ltimeStamp ;

        // journal entries
        for(int j=1; j <= cutJournalEntry.length && j <= 16; j++)
          args[i++] = NCWOSUtils.escapeString( cutJournalEntry[j-1] );


        // remaining journals
        for(int j=cutJournalEntry.length+1; j <= 16; j++)
          args[i++] = "";

        // By now all 21 slots are filled: chunks past the sixteenth are dropped and the missing
        // ones are empty strings.
        concatonatedEntries.append(
                MessageFormat.format(
                  SQL_BASE,
                  args
                )
            );
      }

      // One sync statement follows all the inserts in the batch.
      args = new Object[1];
      args[0] = tableStr;

      concatonatedEntries.append(
              MessageFormat.format(
                SYNC_SQL_BASE,
                args
              )
          );

      return concatonatedEntries.toString();
    }

    private static String toSerialLiteral(Object rowId)
    {
      // A Number is reduced to its long value, dropping any fraction; any other value is parsed
      // from its trimmed text, so a non-numeric id throws NumberFormatException and only integer
      // digits reach the statement.
      if (rowId instanceof Number)
        return String.valueOf(((Number) rowId).longValue());
      return String.valueOf(Long.parseLong(rowId.toString().trim()));
    }

}
