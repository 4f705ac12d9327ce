/*
 * Application subclass giving the whole process one shared, mutable AdParams instance.
 */
package ru.drarovio.statuses;

import android.app.Application;

import ru.drarovio.utilslibrary.ad.AdParams;

public class ApplicationEx extends Application {
	public AdParams adParams = new AdParams();
}
