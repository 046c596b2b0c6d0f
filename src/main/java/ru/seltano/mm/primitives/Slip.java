/*
 * List of slip lines; addStripped drops the command header plus one more character before adding a
 * line.
 */
package ru.seltano.mm.primitives;

import java.util.ArrayList;

import ru.seltano.mm.logic.Command;

//@TODO Test Slip
public class Slip extends ArrayList<String> {
	final static short OFFSET = 1;

	public boolean addStripped(final String rawSlip){
		// A line no longer than header plus one is skipped and false is returned, so no empty
		// entries are added.
		return (rawSlip.length()<=Command.headerLength()+OFFSET)? false : add(rawSlip.substring(Command.headerLength()+OFFSET));
	}
}
