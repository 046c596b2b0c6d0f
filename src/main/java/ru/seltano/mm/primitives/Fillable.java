package ru.seltano.mm.primitives;

/**
 * Класс имеет метод isFill, строка, пришедшая с сервера, заполнена значимыми данными.
 */
public interface Fillable {

	/**
	 * Проверка заполнения Field.
	 * @return true если поле содержит значимые данные
	 */
	public boolean isFill();

}
