/*
 * Sets up log4j through LogConfigurator so that INFO-level and higher messages go both to logcat
 * and to a size-rolled file on external storage. configure() applies every setting in one call and
 * has to run before log4j output reaches the file.
 */
package com.obnolin.electricitymeternfc.utils;

import android.os.Environment;

import de.mindpipe.android.logging.log4j.LogConfigurator;

import java.io.File;

import org.apache.log4j.Level;

/**
 * set Config of log output
 */
public class LogConfigUtil {


	public static String LOG_FILE_FOLDER = "ExampleError";
	public static String LOG_FILE_NAME = "ExampleError.log";
	/**
	 * Computed once, when the class initializes, from the two fields above; changing them later
	 * does not update this path.
	 */
	public static String FILE_NAME = Environment.getExternalStorageDirectory() + File.separator
			+ LOG_FILE_FOLDER + File.separator + LOG_FILE_NAME;

	private static final int MAX_FILE_SIZE = 3*1024*1024;		//3M per log file
	private static final int MAX_BACKUP_NUM = 3;			    //keep 3 backup files
	private static final String FILE_PATTERN = "%d{yyyy-MM-dd HH:mm:ss.SSS}  %p/%t \t%m%n";

	public static void configure() {
		final LogConfigurator logConfigurator = new LogConfigurator();
		// Resetting drops earlier appenders, so calling configure() again does not duplicate
		// output.
		logConfigurator.setResetConfiguration(true);
		logConfigurator.setFileName(FILE_NAME);
		logConfigurator.setRootLevel(Level.INFO);
		logConfigurator.setLevel("org.apache", Level.INFO);
		logConfigurator.setFilePattern(FILE_PATTERN);
		// The file rolls over at 3 MB and three backups are kept, so the log files together stay
		// at about 12 MB.
		logConfigurator.setMaxFileSize(MAX_FILE_SIZE);
		logConfigurator.setMaxBackupSize(MAX_BACKUP_NUM);
		// Each event is written out at once, so entries logged just before a crash are kept.
		logConfigurator.setImmediateFlush(true);

		logConfigurator.setUseLogCatAppender(true);
		logConfigurator.setUseFileAppender(true);
		logConfigurator.setInternalDebugging(false);

		logConfigurator.configure();
	}

}
