package com.velvedex.wave.entity;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A Hashtable that handles value arrays of Objects and an int within a
 * Hashtable.  This means that instead of having a complex class that holds
 * think the keys and values are, which could also be synchronized etc, one can
 * just use a class which has this class as a member and abstract access toit
 * from the outside thru the class.
 *
 * Example: Monitoring the alerts for an IP from the ARS. Number of entries
 * 			to this IP for an App may be in the form:
 *
 *      "IP1" --> { App1, Severity1, EntryCount1 }
 *
 * Therefore when an alert with an IP I1, the App A1 and severity S1 comes
 * along, one can easily check it's existence and increment the EntryCount as
 * follows:
 *
 * CountTable table = new CountTable( 4 );
 * if ( table.containsKey( entry[ 0 ] ) )
 *		table.update( entry );
 * else
 *		table.insert( entry )
 *
 * Example: Counting the number of instances elements of an Object, where
 * 			over time the counter should be incremented. i.e. updateIncrementAll()
 * 			and if the number of entries that meet the update threshold increment
 * 			for that entry number exceeds a certain value then the entry is deleted.
 * 			This means a sort of hysterisis is set up.
 *
 * 	CountTable table = new CountTable( 2, 20 );
 * 	Object key = new String( "Key1" );
 * 	if ( table.containsKey( key ) )
 * 	{
 * 		if ( table.getCount( key ) > 10 )
 * 		{
 * 			// Do something maybe.
 * 		}
 * 	}
 *
 * 	table.updateIncrementAll();
 */
public class CountTable extends Hashtable
{
	// Max amount of table columns from the User.
	int _columns = 1;

	// Same as _columns but -1 dicated that 1 is an "Int" in the table
	// representing the Count for a particular entry.
	int _dataColumns = 0;

	// Class that represents the int column in the Table.
	class _Int
	{
		/**
		 * Mutable holder so callers can change the count in place without re-putting the row; the
		 * stored array keeps the same reference.
		 */
		int _value = 0;

		_Int( int value )
		{
			_value = value;
		}
	}

	// The number of updates that can occur before a zero() is required.
	int _ceiling = 10;

	/**
	 * Create and initialise a new instance of table.
	 * @param		columns how many columns there are in this table.
	 */
	public CountTable( int columns )
	{
		// Both constructors start the underlying Hashtable with an initial capacity of 89.
		super( 89 );

		_columns = columns;
		// The count lives in the last slot, so the data columns are 0.._dataColumns-1. Example:
		// columns 4 gives data slots 0..2 and the count at 3.
		_dataColumns = _columns - 1;
	}

	/**
	 * Create and initialise a new instance of table with a threshold.
	 * @param		columns how many columns there are in this table.
	 * @param		ceiling the count at which an entry is removed.
	 */
	public CountTable( int columns, int ceiling )
	{
		super( 89 );

		_columns = columns;
		_dataColumns = _columns - 1;
		_ceiling = ceiling;
	}

	/**
	 * Enter a vector of data and set the counter value to 0 for this
	 * entry.
	 * @param		entry a Vector of Objects to be inserted into the table and
	 * the first object on the vector will be used as the key.
	 */
	public void insert( Vector entry )
	{
		// copyInto throws IndexOutOfBoundsException if the vector holds more than _columns
		// elements; shorter vectors leave trailing nulls.
		Object[] insertEntry = new Object[ _columns ];
		entry.copyInto( insertEntry );

		insert( insertEntry );
	}

	/**
	 * Insert an Array of data and set the counter value to 0 for this
	 * entry.
	 * @param		insertEntry an Array of Objects which are to be inserted into the
	 * table.
	 */
	public void insert( Object[] insertEntry )
	{
		insert( insertEntry, 0 );
	}

	/**
	 * Element 0 is the key and is not stored; elements 1.._columns-1 shift down one slot, and the
	 * counter takes the last slot. A duplicate key replaces the old row and its count.
	 */
	public void insert( Object[] insertEntry, int count )
	{
		Object key = insertEntry[ 0 ];
		Object[] newEntry = new Object[ _columns ];
		for ( int i = 1; i < _columns; i++ )
		{
			newEntry[ i - 1 ] = insertEntry[ i ];
		}
		// This overwrites whatever the copy loop put here, so the row always ends with the
		// counter.
		newEntry[ _dataColumns ] = new _Int( count );

		put( key, newEntry );
	}

	/**
	 * Get the value for a particular object in the table column.
	 * @param key this is the key to the entry in the table.
	 * @param column the column number that this operates with.
	 * @return the object that is at [ key ][ column ].
	 */
	public Object getColumn( Object key, int column )
	{
		// Throws NullPointerException when the key is absent. Column indexes are the stored row,
		// not the caller's array: column 0 is the caller's element 1.
		Object[] entry = ( Object[] )get( key );
		return entry[ column ];
	}

	/**
	 * Set the value for a particular column to an Object in the table column.
	 * @param key this is the key to the entry in the table.
	 * @param column the column number that this operates with.
	 */
	public void setColumn( Object key, int column, Object value )
	{
		Object[] entry = ( Object[] )get( key );
		entry[ column ] = value;
	}

	/**
	 * Update a vector of data and keep the counter intact.
	 * @param		entry a Vector of Objects to be inserted into the table and
	 * the first object on the vector will be used as the key.
	 */
	public void update( Vector entry )
	{
		updateEntry( entry );
	}

	/**
	 * Update a vector of data and set the counter to count.
	 * @param		entry a Vector of Objects to be inserted into the table and
	 * the first object on the vector will be used as the key.
	 */
	public void update( Vector entry, int count )
	{
		// Assumes the key is already present; updateEntry does not insert.
		Object[] tableEntry = updateEntry( entry );
		( ( _Int )tableEntry[ _dataColumns ] )._value = count;
	}

	/**
	 * Update an Array and keep the counter intact.
	 * @param		entry an Array of Objects where the first Object is to be used
	 * as the key to the entry.
	 */
	public void update( Object[] entry )
	{
		updateEntry( entry );
	}

	/**
	 * Update an Array and set the counter to count.
	 * @param		entry an Array of Objects where the first Object is to be used as
	 * the key to the entry.
	 */
	public void update( Object[] entry, int count )
	{
		Object[] tableEntry = updateEntry( entry );
		( ( _Int )tableEntry[ _dataColumns ] )._value = count;
	}

	/**
	 * Reset the counter to zero.
	 */
	public void zero( Object key )
	{
		// Throws NullPointerException if the key is absent.
		Object[] tableEntry = ( Object[] )get( key );
		( ( _Int )tableEntry[ _dataColumns ] )._value = 0;
	}

	/**
	 * Increment the value of the counter and if it exceeds the value
	 * that was set on building, then remove that entry and count.
	 */
	public int updateIncrementAll()
	{
		Object key;
		Object[] tableEntry;
		int numRemoved = 0;

		Enumeration tableKeys = keys();
		while ( tableKeys.hasMoreElements() )
		{
			key = tableKeys.nextElement();
			tableEntry = ( Object[] )get( key );
			// The pre-increment means a row is dropped on the update that makes its count reach
			// the ceiling. Example: ceiling 20, count 19 becomes 20 and the row is removed.
			if ( ++( ( _Int )tableEntry[ _dataColumns ] )._value >= _ceiling )
			{
				// Hashtable's keys() enumeration does not fail fast on removal, so removing the
				// current key while enumerating is tolerated here.
				remove( key );
				numRemoved++;
			}
		}

		// The return value is how many rows were evicted on this pass.
		return numRemoved;
	}

	/**
	 * Search table for key and get the counter Integer value.
	 * @param		key the key to search for.
	 * @return		the current value of the counter for this entry.
	 */
	public int getCount( Object key )
	{
		Object[] tableEntry = ( Object[] )get( key );
		// Throws NullPointerException if the key is absent, so check containsKey first.
		_Int theInt = ( ( _Int )tableEntry[ _dataColumns ] );
		return theInt._value;
	}

	/**
	 * Format the table as a string.
	 */
	public String toString()
	{
		// Produces "{{k = {a,b,n},{k2 = {c,d,m}}" with the count last; an empty table yields
		// "{{}}".
		StringBuffer string = new StringBuffer( "{{" );
		Object key;
		Object[] entry;
		boolean isFirst = true;
		boolean hasEntries = false;

		Enumeration tableKeys = keys();
		while ( tableKeys.hasMoreElements() )
		{
			key = ( Object )tableKeys.nextElement();
			if ( isFirst != true )
			{
				string.append( "},{" );
			}
			else
			{
				isFirst = false;
			}
			entry = ( Object[] )get( key );
			string.append( key + " = {" );
			for ( int i = 0; i < _dataColumns; i++ )
			{
				string.append( entry[ i ] + "," );
			}
			string.append( ( ( _Int )entry[ _dataColumns ] )._value + "}" );
		}

		string.append( "}}" );
		return string.toString();
	}

	// Update an entry as the table exists.
	private Object[] updateEntry( Object[] entry )
	{
		Object[] tableEntry;
		// Element 0 selects the row. Element i overwrites stored slot i-1, so an entry longer than
		// _columns would reach the counter slot or overflow the array.
		Object key = entry[ 0 ];
		// Throws NullPointerException below if the key was never inserted.
		tableEntry = ( Object[] )get( key );
		int size = entry.length;
		for ( int i = 1; i < size; i++ )
		{
			tableEntry[ i - 1 ] = entry[ i ];
		}
		return tableEntry;
	}

	// Update an entry as the table exists.
	private Object[] updateEntry( Vector entry )
	{
		Object[] tableEntry;
		// Same shifting as the array form: vector element i goes to stored slot i-1.
		Object key = entry.elementAt( 0 );
		tableEntry = ( Object[] )get( key );
		int size = entry.size();
		for ( int i = 1; i < size ; i++ )
		{
			tableEntry[ i - 1 ] = entry.elementAt( i );
		}

		return tableEntry;
	}

}
