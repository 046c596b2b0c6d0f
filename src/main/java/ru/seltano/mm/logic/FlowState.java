package ru.seltano.mm.logic;

import java.net.SocketException;
import java.util.EnumSet;
import java.util.Set;

/**
 * Внутреннее состояние диалога с сервером.
 * Переходы между состояниями задаются в {@link TransitionTable#nextState(FlowState, Command, Command)}.
 * Поле Timeout задется в {@link #timeoutFor(Command)}.
 */
public enum FlowState {
	/** Ошибка */
	Err,
	Start,
	Ready,
	S0,
	S1,
	S2,
	S2A,
	S2B,
	SE,
	OnLine,
	Save,
	Cheque,
	End,
	Final;

	static final Set<FlowState> FINAL_STATES = EnumSet.of(Err, End, Final);

	public static FlowState process(final String request, final SocketClient client, Watcher watcher) throws SocketException {
		Command reqCommand, command;
		FlowState state = Start;
		command = client.sendCommand(request);
		reqCommand = command;
		if (command != Command.Unknown) {
			ProtocolHandler handler = null;
			int cnt = 0;
			try {
				while (!(state = TransitionTable.nextState(state, command, reqCommand)).isFinal()) {
					client.transport.setTimeout(state.timeoutFor(command).getValue());
					final String response = client.readResponse();
					command = Command.parse(response);
					if (command == Command.Unknown) {
						state = Err;
						break;
					}
					watcher.pass(request, ++cnt, response);
					if (command == Command.n0){
						if (handler == null){
							handler = new ProtocolHandler(client.transport, client.lastRaw);
						}
						handler.handleMessage(client.lastBuffer);
					}
				}
			} finally {
				if (handler!=null)
					handler.stopWorker();
			}
		}
		else {
			state = Err;
		}
		return state;
	}

	/**
	 * Самотестирование.
	 * Идет по конечному автомату через таблицу и запускает обработку до заключительного состояния.
	 * Результат (Финализатор) выдается в консоль
	 */
	public static void selfTest(final String[] args) {
		final String[] test =
				new String[] { "", "",
											"",
											"", "",
											"", "",
											"", "",
											"", "",
											"", "",
											"", "",
											"", "",
											"", "",
											"", "",
											"", "",
											"", ""};
		FlowState state = Start;
		Command prevCommand = Command.Unknown;

		for( final String command : test ){
			final Command next = Command.parse( command );
			if( next == Command.Unknown ) {
				state = Err;
				break;
			}
			else if(prevCommand == Command.Unknown)
				prevCommand = next;
			state = TransitionTable.nextState( state, next, prevCommand );
			if( state.isFinal() )
				break;
			System.out.println(command);
		}
		System.out.println(state);
	}

	/**
	 * Число, задает таймаут для состояния терминала в зависимости от запроса с которым он пришел.
	 * @param command Команда из запроса или ответа, от которых зависит таймаут
	 * @return Таймаут
	 */
	public Timeout timeoutFor( Command command ) {
		Timeout to = Timeout.TO10;
		switch( this ) {
			case S1: case Start: case S2: case S2A: case OnLine:
				to = Timeout.TO30;
			case Cheque:
				break;
			default:
				switch (command) {
					case FinDay: case FinAmount:
						to = Timeout.TO30;
					default:

				}
		}
		return to;
	}

	public boolean isFinal() {
		return FINAL_STATES.contains(this);
	}
}
