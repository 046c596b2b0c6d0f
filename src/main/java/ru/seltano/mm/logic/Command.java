package ru.seltano.mm.logic;

/**
 * Класс и код сообщения терминала: два первых символа сообщения.
 * Сообщение: класс, код, номер терминала (10 цифр), длина данных (2 hex-цифры), данные.
 */
public enum Command {
	R('3', '0', MsgType.Login),
	h('1', '0', MsgType.Payment),
	Credit('1', '4', MsgType.Payment),
	RevSale('1', 'A', MsgType.Payment),
	Void('1', 'B', MsgType.Payment),
	J('1', 'C', MsgType.Payment),
	FinAmount('2', '0', MsgType.Payment),
	FinDay('2', '1', MsgType.Payment),
	RepDay('2', '2', MsgType.Payment),
	Logok('3', '1', MsgType.Login),
	PrLine('3', '2', MsgType.PrtLin),
	PrLast('3', '3', MsgType.PrtLst),
	Rubad('4', '0', MsgType.UniErr),
	RfnoRef('4', '1', MsgType.FstStp),
	RfnoLog('4', '2', MsgType.FstStp),
	Accept('5', '1', MsgType.FstRsp),
	Respons('6', '0', MsgType.AthRes),
	n0('7', '0', MsgType.Wait),
	Unknown('\0', '\0', MsgType.Err);

	static final int TID_OFFSET = 2;
	static final int TID_LENGTH = 10;
	static final int LENGTH_FIELD_SIZE = 2;

	final char firstChar;
	final char secondChar;
	final MsgType msgType;

	Command(char firstChar, char secondChar, MsgType msgType) {
		this.firstChar = firstChar;
		this.secondChar = secondChar;
		this.msgType = msgType;
	}

	/** Команда, с двух символов которой начинается сообщение; Unknown для прочих. */
	public static Command parse(String message) {
		if (message != null)
			for (Command command : values())
				if (command != Unknown && command.matches(message))
					return command;
		return Unknown;
	}

	public boolean matches(String message) {
		return message != null && message.length() >= 2
				&& message.charAt(0) == firstChar && message.charAt(1) == secondChar;
	}

	/** Тип сообщения для таблицы переходов; запрос, на который пришел ответ, его не меняет. */
	public MsgType toMsgType(Command request) {
		return msgType;
	}

	public static int tidOffset() {
		return TID_OFFSET;
	}

	public static int tidLength() {
		return TID_LENGTH;
	}

	public static int lengthFieldSize() {
		return LENGTH_FIELD_SIZE;
	}

	/** Заголовок: класс, код, номер терминала, длина. */
	public static int headerSize() {
		return TID_OFFSET + TID_LENGTH + LENGTH_FIELD_SIZE;
	}

	/** Смещение данных в сообщении. */
	public static int headerLength() {
		return headerSize();
	}
}
