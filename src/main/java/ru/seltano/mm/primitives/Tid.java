/*
 * Holds an integer read from a fixed slice of a stripped server line, at the offset and length
 * given by Command.
 */
package ru.seltano.mm.primitives;

import ru.seltano.mm.logic.Command;

public class Tid implements FieldParser {

	public static final int AUTO = 0;
	int tid;
	public Tid(int tid){
		setTid(tid);
	}

	@Override
	public boolean Fill(String stripped){
		// If the line is shorter than the header, Fill returns false and keeps the current value.
		if( stripped.length() < Command.headerLength() ) return false;
		try{
			tid = Integer.parseInt( stripped.substring( Command.tidOffset(), Command.tidOffset() + Command.tidLength() ));
		}catch( NumberFormatException ex ) {
			tid = AUTO;
			return false;
		}
		return true;
	}

	public int getTid(){
		return tid;
	}

	@Override
	public boolean isFill(){
		// Always true, even after a failed Fill that stored AUTO.
		return true;
	}

	public void setTid(final int tid){
		this.tid = tid;
	}

	@Override
	public String toString(){
		return ""  + tid + "}";
	}
}
