/*
 * Parses a condition field from a stripped server line. After the command header comes a
 * one-character code, then a one-character state for codes 1 and 2, and two trailing digits for
 * code 2. Fill writes the fields, and reset clears them to empty strings.
 */
package ru.seltano.mm.primitives;

import ru.seltano.mm.logic.Command;

//@TODO Test Condition
public class Condition implements FieldParser {

	public static final String CODE_0 = "0";
	public static final String CODE_1 = "1";
	public static final String CODE_2 = "2";
	String code;
	String state;
	String firstDigit;
	String secondDigit;

	public Condition(){
		reset();
	}

	public static void selfTest(final String[] args) {
		final Condition condition = new Condition();
		condition.Fill("");

	}

	@Override
	public boolean Fill(final String stripped) {
		// If the line is shorter than the header, nothing is parsed and the fields keep their
		// previous values.
		if( stripped.length() < Command.headerLength() ) return false;
		String preTerm = stripped.substring( Command.headerLength() );
		// With zero or one character after the header, the code defaults to 0 and that character
		// is ignored.
		if( preTerm.length() == 0 || preTerm.length() == 1 ){
			code = CODE_0;
		}
		else {
			code = preTerm.substring(0, 1);
			preTerm = preTerm.substring(1);
		}
		// For codes 1 and 2 the next character becomes the state. At least one character is always
		// left here, because a code is only taken when two or more follow the header.
		switch( code ) {
			case CODE_1: case CODE_2:
				state = preTerm.substring( 0, 1 );
				preTerm = preTerm.substring( 1 );
		}
		if ( CODE_2.equals( code )){
			// split("") breaks the rest into single characters, and only exactly two of them set
			// the digits. For example, "2A57" after the header gives state A with digits 5 and 7.
			// With "2A" the digits are left as they were.
			String[] arr = preTerm.split("");
			if (arr.length == 2){
				firstDigit = arr[0];
				secondDigit = arr[1];
			}
		}

		return true;
	}

	public void reset(){
		code = "";
		state = "";
		firstDigit = "";
		secondDigit = "";
	}

	public String getCode(){
		return code;
	}

	public String getSecondDigit(){
		return secondDigit;
	}

	public String getFirstDigit(){
		return firstDigit;
	}

	public String getState(){
		return state;
	}

	@Override
	public boolean isFill(){
		// True once Fill has set a code, since every successful Fill stores exactly one character.
		// After reset the code is empty.
		return code.length() == 1;
	}

	@Override
	public String toString(){
		return "Condition{"
					 +"Code='"+code + '\'' +
					 ", State='"+state + firstDigit + secondDigit+"'}";
	}
}
