/*
 * Parses a server reply split on ESC characters into exactly four parts, cutting fixed-position
 * fields out of the first part. Fill sets valid, reset clears everything, and extract copies the
 * parsed values into holders supplied by the caller.
 */
package ru.seltano.mm.primitives;

public class Reply implements FieldParser {
	String responseCode;
	String message;
	String stan;
	String extra;
	String terminalId;
	String merchantId;
	boolean valid = false;

	public Reply(){
		reset();
	}

	public static void selfTest(final String[] args) {
		final Reply reply = new Reply();
		reply.Fill("");

	}

	@Override
	public boolean Fill(final String stripped) {
		final String[] arr = stripped.split("\u001B");
		// The line must be over 73 characters and split into exactly four parts. split drops
		// trailing empty parts, so an empty fourth part fails the count. On failure the fields
		// keep their previous values.
		valid = (stripped.length() > 73) && (arr.length == 4);
		if( valid ) {
			// Fixed offsets in the first part: terminal id at 2..11, merchant id at 44..58, stan
			// at 59..70, response code at 71..72, and everything after that as extra. Characters
			// 12..43 are skipped.
			terminalId = arr[0].substring(2,12);
			merchantId = arr[0].substring(44,59);
			stan = arr[0].substring(59,71);
			responseCode = arr[0].substring(71,73);
			extra = arr[0].substring(73);
			message = arr[3];
		}
		return valid;
	}

	public void reset() {
		responseCode = "";
		message = "";
		stan = "";
		extra = "";
		valid = false;
		merchantId = "";
		terminalId = "";
	}

	/**
	 * Each null holder is skipped; the others receive the response code, message, stan and extra
	 * respectively.
	 */
	public void extract( final Token token, final Msg msg, final RRN rrn, final ACode acode ) {
		if( token != null ) token.setValue( responseCode );
		if( msg != null )    msg.setMessage( message );
		if( rrn != null )    rrn.setRrn( stan );
		if( acode != null )  acode.setCode( extra );
	}

	public String getExtra(){
		return extra;
	}

	public String merchantId(){
		return merchantId;
	}

	public String getMessage(){
		return message;
	}

	public String responseCode(){
		return responseCode;
	}

	public String getStan(){
		return stan;
	}

	@Override
	public boolean isFill() {
		return valid;
	}
}
