/*
 * Builds a conversion lookup key from a field name and an integer value, kept as one concatenated
 * string that drives hashCode and equals.
 */
package com.velvedex.ncw.datasource.config;

import com.velvedex.ncw.utility.NCWKey;
import com.velvedex.wave.utility.Utility;

public class NCWConversionKey extends NCWConvertOn implements NCWKey {
	protected String _key = "";
	protected int _value = -1;

	public NCWConversionKey() {
		buildKey();
	}

	public NCWConversionKey( String field, int value ) {
		try {
			setField( field );
			setValue( value );
		}
		catch ( Exception ex ) {
			Utility.printStackTrace( ex );
		}
	}

	/**
	 * Field "Severity" with value 5 gives "Severity5". A null field is replaced first so the
	 * concatenation never reads "null".
	 */
	protected void buildKey() {
		if ( _field == null )
			_field = "";

		_key = _field + _value;
	}

	/**
	 * A null field is ignored and leaves the key unchanged.
	 */
	public void setField( String field ) throws NullPointerException {
		if ( field == null )
			return;

		super.setField( field );
		buildKey();
	}

	public void setValue( int value ) {
		_value = value;
		buildKey();
	}

	public int getValue() {
		return _value;
	}

	public int hashCode() {
		return keyValue().hashCode();
	}

	public String keyValue() {
		return _key;
	}

	/**
	 * Compares hash codes only, so two keys built from the same field and value find each other in
	 * NCWConversions' map.
	 */
	public boolean equals( Object comp ) {
		boolean result = false;
		if ( comp.hashCode() == hashCode() ) {
			result = true;
		}

		return result;
	}
}
