package ru.seltano.mm.primitives;

public class Token{
	String value;

	public String getValue(){
		return value;
	}

	public void setValue(final String tocken){
		this.value = tocken;
	}

	@Override
	public String toString(){
		return  value + '\'' + '}';
	}
}
