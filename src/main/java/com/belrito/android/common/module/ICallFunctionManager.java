package com.belrito.android.common.module;

import java.util.TreeMap;

/**
 * The call functions offered on the voice tab, by display position.
 */
public interface ICallFunctionManager {

	/**
	 * Key: display position. Value: a call function number. The TreeMap keeps the keys in position
	 * order.
	 */
	TreeMap<Integer, Integer> getVoiceFunctions();

	TreeMap<Integer, Integer> getVisibleVoiceFunctions();
}
