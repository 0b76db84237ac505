/*
 * A shared mutable flag, read by screens such as SortActivity and QQLoginActivity.
 */
package utils;

/**
 * 退出标记：为true时各页面在onStart/onRestart中自行关闭
 */
public class ExitHelper {

	public static boolean exit = false;
}
