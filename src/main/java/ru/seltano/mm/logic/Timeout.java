package ru.seltano.mm.logic;

/**
 * Класс хранит заданный таймаут, задаваемый по OFFSET к заданному значению.
 */
public enum Timeout{
	TOData,
	/** Таймаут 10 секунд */
	TO10(10*1000),
	/** Таймаут 35 секунд */
	TO30(35*1000);
	/** Смещение таймаута */
	final static int OFFSET = 500;
	/** Значение таймаута */
	int value = OFFSET;

	Timeout(){}

	Timeout(final int timeout) {
		value = (timeout > OFFSET)?(timeout-OFFSET):OFFSET;
	}

	public int getValue() {
		return value;
	}
}
