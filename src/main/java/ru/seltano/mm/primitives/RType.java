/*
 * Report types, each tied to one character code. isFill is always true, since every constant
 * carries its character.
 */
package ru.seltano.mm.primitives;

public enum RType implements Fillable {
	RepFull('3'),
	RepLite('2'),
	RepEod('5');

	char type;

	RType(char type){
		this.type = type;
	}

	public char getType(){
		return type;
	}

	@Override
	public boolean isFill(){
		return true;
	}

	@Override
	public String toString(){
		return "RType{"
					 +"Type="+type
					 + '}';
	}
}
