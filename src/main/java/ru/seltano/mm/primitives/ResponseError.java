/*
 * Parses an error line. The two characters right after the command header are the code, and the
 * rest is the message text.
 */
package ru.seltano.mm.primitives;

import ru.seltano.mm.logic.Command;

//@TODO Test ResponseError
public class ResponseError implements FieldParser {
	static final short CODE_LENGTH = 2;
	String code;
	String message;
	boolean filled = false;

	public ResponseError(){
		reset();
	}

	@Override
	public boolean Fill(String stripped) {
		// With a header of length H, the code is characters H and H+1 and the message starts at
		// H+2. A line of exactly H+2 characters therefore gives an empty message.
		final int codeSize = Command.headerLength() + CODE_LENGTH;
		// A line that is too short sets filled to false but leaves code and message at their
		// previous values.
		filled = stripped.length() >= codeSize;
		if(filled){
			code = stripped.substring(codeSize - CODE_LENGTH, codeSize);
			message = stripped.substring(codeSize);
		}
		return filled;
	}

	public void reset() {
		code = "";
		message = "";
		filled = false;
	}

	public String code(){
		return code;
	}

	public String text(){
		return message;
	}

	@Override
	public boolean isFill(){
		return filled;
	}

	@Override
	public String toString(){
		return "Error{"
					 +"Code='"+ code + '\'' +
					 ", Message='"+ message + '\'' +
					 ", Fill="+ filled +
					 '}';
	}
}
