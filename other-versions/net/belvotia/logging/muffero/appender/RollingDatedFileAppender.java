/*
 * Extends the dated-file appender by remembering the files its pattern has produced and deleting
 * the oldest once more than keep are tracked. The constructor parses the pattern again, scans the
 * log directory for names whose middle parses as a date, and queues them newest first.
 * getOutputFileName is reached through the inherited getWriter on each write; it pushes each new
 * name to the front and trims from the back.
 */
package net.belvotia.logging.muffero.appender;

import java.io.File;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Deque;
import java.util.LinkedList;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import net.belvotia.logging.muffero.layout.Layout;

/**
 * A DatedFileAppender that also removes old logs.
 */
public class RollingDatedFileAppender extends DatedFileAppender {
	private final Deque<File> managedFiles = new LinkedList<File>();
	private final int keep;
	private String currentFileName = null;

	public RollingDatedFileAppender(String fileNamePattern, Layout layout, int keep) {
		this(fileNamePattern, Charset.forName("UTF-8"), layout, keep);
	}

	public RollingDatedFileAppender(String fileNamePattern, Charset charset, Layout layout, int keep) {
		super(fileNamePattern, charset, layout);
		if(keep < 2) {
			throw new IllegalArgumentException("Invalid amount of log files to keep");
		}
		this.keep = keep;

		// Re-create the prefix/etc here by parsing the pattern from scratch.
		int sidx = fileNamePattern.indexOf("{");
		if(sidx < 0) {
			throw new IllegalArgumentException("No date format provided");
		}
		int eidx = fileNamePattern.indexOf("}", sidx);
		if(eidx < sidx) {
			throw new IllegalArgumentException("Unterminated date format");
		}
		SimpleDateFormat dateFormat = new SimpleDateFormat(fileNamePattern.substring(sidx + 1, eidx));

		String prefix = fileNamePattern.substring(0, sidx);
		String suffix = fileNamePattern.substring(eidx + 1);
		// This keeps the date in the file name, which the scan of a single directory needs.
		if(suffix.contains(File.separator) || suffix.contains("/")) {
			throw new IllegalArgumentException("Date pattern must to be filename, not directory name");
		}
		// Find a file name/files to start working with.
		File parentDirectory = new File(prefix + "x" + suffix).getParentFile();
		if(parentDirectory == null) {
			throw new IllegalArgumentException("Invalid file name pattern");
		}
		
		// Scan the directory for any files in the correct format.
		SortedMap<Date, File> filesMap = new TreeMap<Date, File>();
		File[] existingFiles = parentDirectory.listFiles();
		if(existingFiles != null) {
			for (File f : existingFiles) {
				// The path keeps the pattern's own form, relative or absolute.
				String path = f.getPath();
				if (path.length() > prefix.length() + suffix.length()
						&& path.startsWith(prefix) && path.endsWith(suffix)) {
					String dateStr = path.substring(prefix.length(), path.length()
							- suffix.length());
					try {
						Date date = dateFormat.parse(dateStr);
						filesMap.put(date, f);
					} catch (ParseException ignored) {
						// ignored
					}
				}
			}
		}
		
		// Order the files by reverse-date
		for(Map.Entry<Date, File> e : filesMap.entrySet()) {
			// The map iterates oldest first, so addFirst leaves the newest at the head, and the
			// last assignment makes the newest existing file current so that a first write to that
			// same name does not queue it again.
			currentFileName = e.getValue().getPath();
			managedFiles.addFirst(e.getValue());
		}
	}

	protected synchronized String getOutputFileName() {
		String fileName = super.getOutputFileName();
		if(!fileName.equals(currentFileName)) {
			currentFileName = fileName;
			managedFiles.addFirst(new File(fileName));

			// With keep 3 and a fourth name pushed, the tail entry, which is the oldest, is
			// deleted; a failed delete still drops the file from the queue.
			while(managedFiles.size() > keep) {
				File f = managedFiles.removeLast();
				if(!f.delete()) {
					System.err.println("WARNING: unable to delete file: "
							+ f.getAbsolutePath());
				}
			}
		}
		return fileName;
	}
}
