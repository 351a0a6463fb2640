/*
 * Abstract ContentProvider base that holds a per-thread Boolean for transaction state.
 */
package com.mivorio.dev492494.app702616;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {
	private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<>();
}
