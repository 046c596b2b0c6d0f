/*
 * Holds the string Reply.extract takes from the reply's stan field. It counts as filled only when
 * it is non-null and matches FieldFormat.TWELVE_DIGITS.
 */
package ru.seltano.mm.primitives;

import ru.seltano.mm.logic.FieldFormat;

public class RRN implements Fillable {
	String rrn;

	public String getRrn() {
		return rrn;
	}

	public void setRrn(String rrn) {
		this.rrn = rrn;
	}

	@Override
	public boolean isFill() {
		return (rrn != null) && FieldFormat.TWELVE_DIGITS.matcher(rrn).matches();
	}

	@Override
	public String toString() {
		return rrn + "'}";
	}
}
