/*
 * Holds a sum as one long in hundredths, built from a whole part and a fractional part.
 */
package ru.seltano.mm.primitives;

/** Сумма */
public class Amount implements Fillable {
	long amount;
	@Override
	public boolean isFill(){
		return true;
	}

	/**
	 * The whole part is scaled by 100 and the fraction is added to it. For example, total 12 and
	 * top2dec 5 give 1205.
	 */
	public Amount(long total, short top2dec){
		amount =  total*100 + top2dec;
	}

	public long getAmount(){
		return amount;
	}

	@Override
	public String toString(){
		return "Amount{"
					 +"Amount="+amount
					 + '}';
	}
}
