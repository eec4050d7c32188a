package com.belrito.android.common.view.listener;

/**
 * An entry of the contact filter: a header or a choice.
 */
public interface FilterItem {
}
