/*
 * Holds one sort entry of a view. It is built either from its parts or from a parsed Nova whose
 * fieldName, order and sequenceNumber properties it reads, and getNovaString writes it back as one
 * text line. Every reading failure comes out as ViewCorruptException.
 */
package com.velvedex.wave.view;

import com.velvedex.ncoweb.nova.NoSuchItemException;
import com.velvedex.ncoweb.nova.Nova;

/**
 * One entry of a view's sorting section: a field, its place in the
 * order by list and its direction ("asc" or "desc").
 */
public class SortColumn
{
    public static final String SORT_COLUMN = "sortColumn";
    public static final String FIELD_NAME = "fieldName";
    public static final String SEQUENCE_NUMBER = "sequenceNumber";
    public static final String ORDER = "order";

    private String _fieldName = null;
    private String _order = null;
    private int _sequenceNumber = 0;

    /**
     * The sequence number stays 0 until setSequence is called.
     */
    SortColumn(String fieldName, String order)
    {
        _fieldName = fieldName;
        _order = order;
    }

    /**
     * Reads fieldName, sequenceNumber and order; the sequence number may have
     * been parsed as an Integer or a String.
     */
    SortColumn(Nova baseNova) throws ViewCorruptException
    {
        try
        {
            _fieldName = (String) baseNova.getProperty(FIELD_NAME);
            _order = (String) baseNova.getProperty(ORDER);
            Object sequenceNumber = baseNova.getProperty(SEQUENCE_NUMBER);
            if (sequenceNumber instanceof Integer)
            {
                _sequenceNumber = ((Integer) sequenceNumber).intValue();
            }
            else
            {
                // A non-numeric string, or a value of another type, throws a RuntimeException that
                // is caught below.
                _sequenceNumber = Integer.parseInt((String) sequenceNumber);
            }
        }
        catch (NoSuchItemException nsie)
        {
            throw new ViewCorruptException("Corrupt sort column: " + nsie.getMessage());
        }
        catch (RuntimeException e)
        {
            // Turns cast and parse failures into the same checked exception as a missing item.
            throw new ViewCorruptException("Corrupt sort column: " + e.getMessage());
        }
    }

    public String getField()
    {
        return _fieldName;
    }

    public void setField(String fieldName)
    {
        _fieldName = fieldName;
    }

    public String getOrderType()
    {
        return _order;
    }

    public void setOrder(String order)
    {
        _order = order;
    }

    public int getSequence()
    {
        return _sequenceNumber;
    }

    public void setSequence(int sequenceNumber)
    {
        _sequenceNumber = sequenceNumber;
    }

    String getNovaString()
    {
        StringBuffer data = new StringBuffer(64);

        // For field Node, sequence 2 and order desc, this gives
        // sortColumn(fieldName="Node",sequenceNumber=2,order="desc") and a newline, with the
        // number written unquoted.
        data.append(SORT_COLUMN).append("(");
        data.append(FIELD_NAME).append("=\"").append(_fieldName).append("\",");
        data.append(SEQUENCE_NUMBER).append("=").append(_sequenceNumber).append(",");
        data.append(ORDER).append("=\"").append(_order).append("\"");
        data.append(")\n");

        return data.toString();
    }
}
