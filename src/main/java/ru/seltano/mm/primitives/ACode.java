/*
 * Mutable holder for one code string; Reply.extract copies the reply's trailing extra text into
 * it.
 */
package ru.seltano.mm.primitives;

public class ACode{
	String code;

	public String getCode(){
		return code;
	}

	public void setCode(final String code){
		this.code = code;
	}

	@Override
	public String toString(){
		return "ACode{"
					 +"acode='"+ code + '\''+'}';
	}
}
