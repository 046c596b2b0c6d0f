package ru.seltano.mm.primitives;

/**
 * Класс имеет метод isFill, строка, пришедшая с сервера, заполнена значимыми данными.
 */
interface FieldParser extends Fillable {

	/** Заполняет поля из строки, пришедшей с сервера. */
	public boolean Fill( String stripped );

}
