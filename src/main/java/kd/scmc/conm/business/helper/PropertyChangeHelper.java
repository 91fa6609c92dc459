/*
 * Keeps a stop flag in a form's page cache so listeners can skip their work. stopPropertyChange
 * sets it, releasePropertyChange clears it by storing null, and isStopPropertyChange reports
 * whether it is set.
 */
package kd.scmc.conm.business.helper;

import kd.bos.form.IPageCache;
import kd.sdk.annotation.SdkDeprecated;

/**
 * @Description 监听器影响帮助类
 **/
@SdkDeprecated
public class PropertyChangeHelper {
	public static final String STOP = "stop";

	// 停止接下来监听器的内容调用
	public static void stopPropertyChange(IPageCache pageCache) {
		pageCache.put(STOP, STOP);
	}

	// 释放监听器的内容调用
	public static void releasePropertyChange(IPageCache pageCache) {
		pageCache.put(STOP, null);
	}

	// 判断现在是否应该终止
	public static boolean isStopPropertyChange(IPageCache pageCache) {
		if (STOP.equals(pageCache.get(STOP))) {
			return true;
		}
		return false;
	}

}
