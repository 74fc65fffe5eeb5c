/*
 * Builds one HTML page that embeds image files inline as base64 data URIs, optionally followed by
 * a bulleted list of notes for each image. The public overloads turn their inputs into a list of
 * files and pass it to one private create method. That method returns false if any file could not
 * be read or the page could not be written.
 */
package helper;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;

public class HTMLWriter {
	
	/**
	 * Reset to true at the start of each create call and cleared by any I/O failure. Because it is
	 * static, it is shared across calls.
	 */
	static boolean success;

	public static boolean createPlotOverview(final List<File> files, final String output) {
		return create(files, output);
	}
	
	public static boolean createPlotOverview(final String url, final String output) {
		return HTMLWriter.createPlotOverview(new File(url), output);
	}
	
	public static boolean createPlotOverview(final String[] url, final String output) {
		return create(Arrays.asList(url).stream().map(s -> new File(s)).collect(Collectors.toList()), output);
	}
	
	public static boolean createPlotOverview(final File f, final String output) {
		ArrayList<File> files = new ArrayList<>();
		files.add(f);
		return create(files, output);
	}
	
	public static boolean createPlotOverview(final List<File> files, final List<List<String>> comments, final String output) {
		return create(files, comments, output);
	}

	private static boolean create(final List<File> files, final String output) {
		return create(files, null, output);
	}

	private static boolean create(final List<File> files, final List<List<String>> comments, final String output) {
		if (comments == null) {
			success = true;
			// A name without the .html suffix gets one, so plots becomes plots.html.
			File outputfile = new File(output.endsWith(".html") ? output : output+".html");
			try (BufferedWriter writer = new BufferedWriter(new FileWriter(outputfile))) {
				writer.append("<html><body>");

				// A file that fails to read only clears success, and the loop goes on to the next
				// image.
				files.forEach(f -> {
					try {
						writer.append("\n<img alt='").append(f.getName())
						.append("' width='50%' height='72%' src='data:image/png;base64,")
						.append(Base64.getEncoder().encodeToString(FileUtils.readFileToByteArray(f)))
						.append("' /><br />");
						// Flushing after each image writes it out before the next file is read.
						writer.flush();
					} catch (IOException e) {
						success = false;
					}
				});	

				writer.append("\n</body></html>");
				writer.flush();
			} catch (IOException e) {
				success = false;
			}
			return success;
		}
		else {
			success = true;
			File outputfile = new File(output.endsWith(".html") ? output : output+".html");
			try (BufferedWriter writer = new BufferedWriter(new FileWriter(outputfile))) {
				writer.append("<html><body>");

				// comments is indexed by file position, so it needs at least one entry per file.
				for (int x = 0; x < files.size(); x++) {
					File f = files.get(x);
					try {
						writer.append("\n<img alt='").append(f.getName())
						.append("' width='50%' height='72%' src='data:image/png;base64,")
						.append(Base64.getEncoder().encodeToString(FileUtils.readFileToByteArray(f)))
						.append("' /><br />")				    										
						.append(getComments(comments, x))
						.append("<br /><br />");
						writer.flush();
					} catch (IOException e) {
						success = false;
					}
				}

				writer.append("\n</body></html>");
				writer.flush();
			} catch (IOException e) {
				success = false;
			}
			return success;
		}
	}
	
	/**
	 * Each string becomes one li item of an unordered list.
	 */
	private static String getComments(final List<List<String>> list, final int identifier) {
		StringBuilder sb = new StringBuilder("<ul>");
		list.get(identifier).forEach(s -> sb.append("<li>").append(s).append("</li>"));
		return sb.append("</ul>").toString();
	}
}
