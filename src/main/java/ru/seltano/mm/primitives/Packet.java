/*
 * Groups a reply, an error record and an optional slip for one exchange. reset clears all three so
 * the instance can be reused.
 */
package ru.seltano.mm.primitives;

public class Packet {

	public Slip slip;
	public Reply reply = new Reply();
	public ResponseError error = new ResponseError();

	public Packet(){
		reset( null );
	}

	/**
	 * True only when every argument reports isFill; with no arguments it returns true.
	 */
	public static boolean allFilled( Fillable... list ) {
		for( Fillable f : list)
			if( !f.isFill() ) return false;
		return true;
	}

	public void reset( final Slip slip ) {
		reply.reset();
		error.reset();
		this.slip = slip;
		// The given slip is emptied, so any lines it already held are lost.
		if( slip != null ) this.slip.clear();
	}
}
