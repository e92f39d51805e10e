/*
 * Logging facade whose methods all have empty bodies, so every call discards its tag, message and
 * exception. LogLevel pairs each name with a level from 1 to 5, and the static block only reads
 * VERBOSE's level.
 */
package app.device;

public class Logger {
	
	public static enum LogLevel  {
		VERBOSE(1), DEBUG(2), INFO(3), WARN(4), ERROR(5);
		
		private int level ;
	
		private LogLevel(int level) {
			this.level = level;
		}
		
		public int getLevel() {
			return this.level;
		}
	}
	
	static {
		LogLevel.VERBOSE.getLevel();
	}
	
	public static void verbose(String tag, String message) {
	}

	public static void error(String tag, String message, Exception ex) {
	}
	
	public static void debug(String tag , String  message) {
	}
	
	public static void info(String tag, String message) {
	}
	
	public static void warn(String tag, String message){
	}
}
