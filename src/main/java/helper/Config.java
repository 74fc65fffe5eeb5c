/*
 * Keeps program settings in one static map from string keys to values, written by typed setters or
 * in bulk from a properties file and read back through typed getters. A getter returns null for a
 * key that was never set. Some path setters resolve relative names against pathInput, and some
 * path getters and setters pass the value through Utils.checkValidDir. Because the map is shared,
 * call order matters: pathInput must already be set for setGTFFiles or setAnnotMap to prefix it.
 */
package helper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import parser.PRAMparser;

public class Config {
	
	/**
	 * The static setters and getters are the only way in, since the map is private.
	 */
	private static final HashMap<String, Object> CONFIG_MAP = new HashMap<>(); 

	public static void set(final String key, final Object value) {
		CONFIG_MAP.put(key, value);
	}

	/**
	 * The cast is unchecked, so a stored value of another type surfaces as a ClassCastException
	 * where the caller assigns the result, not here.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T get(final String key) {
		return isDefined(key) ? (T) CONFIG_MAP.get(key): null;
	}

	public static boolean isDefined(final String key) {
		return CONFIG_MAP.containsKey(key);
	}

	/**
	 * Each key and value is stored in its string form, replacing any earlier value for that key.
	 * An I/O failure is printed to standard error, and nothing from the file is set because
	 * forEach never runs.
	 */
	public static void setProperties(final File s) {
		final Properties prop = new Properties();

		try (InputStream input = new FileInputStream(s)) {
			prop.load(input);
			prop.forEach((k,v) -> set(k.toString(), v.toString()));
		} catch (final IOException e){
			System.err.println(e);
		}
	}
	
	public static String getPathToStar() {
		return get("pathToStar");
	}

	public static void setPathToStar(final String pathToStar) {
		set("pathToStar", pathToStar);
	}
	
	public static String getPathToStarIndex() {
		return get("pathToStarIndex");

	}

	public static void setPathToStarIndex(final String pathToStarIndex) {
		set("pathToStarIndex", pathToStarIndex);
	}

	public static String getPathToHisat() {
		return get("pathToHisat");
	}

	public static void setPathToHisat(final String pathToHisat) {
		set("pathToHisat", pathToHisat);
	}

	public static String getPathToHisatIndex() {
		return get("pathToHisatIndex");
	}

	public static void setPathToHisatIndex(final String pathToHisatIndex) {
		set("pathToHisatIndex", pathToHisatIndex);
	}
	
	public static Integer getThreads() {
		return get("threads");
	}
	
	public static void setThreads(final Integer threads) {
		set("threads", threads);
	}
	
	public static String getPathToSamTools() {
		return get("pathToSamTools");
	}

	public static void setPathToSamTools(final String pathToSamTools) {
		set("pathToSamTools", pathToSamTools);
	}

	/**
	 * An option not given reads as off; the other is* getters behave the same way.
	 */
	public static boolean isM() {
		return Boolean.TRUE.equals(get("m"));
	}

	public static void setM(final boolean m) {
		set("m", m);
	}

	public static String getGtFormat() {
		return get("gtFormat");
	}
	
	public static void setGtFormat(final String format) {		
		set("gtFormat", format);
	}

	public static boolean isGt() {
		return Boolean.TRUE.equals(get("gt"));
	}

	public static void setGt(final boolean gt) {
		set("gt", gt);
	}

	public static String getPathToR() {
		return get("pathToR");
	}
	
	public static String getPathToRScript() {
		return get("pathToRScript");
	}

	public static void setPathToR(final String pathToR) {
		set("pathToR", pathToR);
	}

	public static void setPathToRScript(final String pathToRScript) {
		set("pathToRScript", pathToRScript);
	}

	/**
	 * The stored value goes through Utils.checkValidDir on every read.
	 */
	public static String getPathInput() {
		return Utils.checkValidDir(get("pathInput"));
	}

	public static void setPathInput(final String pathInput) {
		set("pathInput", pathInput);
	}

	public static String getPathOutput() {
		return Utils.checkValidDir(get("pathOutput"));
	}

	/**
	 * Unlike setPathInput, this passes the output path through Utils.checkValidDir before storing
	 * it, and again on read.
	 */
	public static void setPathOutput(final String pathOutput) {
		set("pathOutput", Utils.checkValidDir(pathOutput));
	}

	/**
	 * Returns the array built by setGTFFiles, or null if that was never called.
	 */
	public static String[] getGTFFiles() {
		return get("GTFFiles");
	}

	/**
	 * Relative names are prefixed with pathInput by plain concatenation, so pathInput /data/ and
	 * genes.gtf give /data/genes.gtf; absolute names are kept. With no pathInput, printHelp is
	 * called and that name is left out of the stored array.
	 */
	public static void setGTFFiles(final String[] gTFFiles) {
		final List<String> fullPaths = new ArrayList<>(gTFFiles.length);
		for (final String f : gTFFiles) {
			if (new File(f).isAbsolute()) {
				fullPaths.add(f);
			} else if (!isDefined("pathInput")) {
				PRAMparser.printHelp();
			} else {
				fullPaths.add(get("pathInput") + f);
			}
		}
		set("GTFFiles", fullPaths.toArray(new String[0]));
	}

	public static String getAnnotMap() {
		return get("annotMap");		
	}

	public static void setAnnotMap(final String annotMap) {
		// A relative name is taken from pathInput, or as it is when pathInput is not set.
		if (new File(annotMap).isAbsolute() || !isDefined("pathInput")) {
			set("annotMap", annotMap);
		} else {
			set("annotMap", get("pathInput")+annotMap);
		}
	}

	public static boolean isGba() {
		return Boolean.TRUE.equals(get("gba"));
	}

	public static void setGba(final boolean gba) {
		set("gba", gba);
	}
	
	public static void setGbaFormat(final String format) {
		set("gbaFormat", format);
	}

	public static boolean isTba() {
		return Boolean.TRUE.equals(get("tba"));
	}

	public static void setTba(final boolean tba) {
		set("tba", tba);
	}
	
	public static String getTbaFormat() {
		return get("tbaFormat");
	}
	
	public static void setTbaFormat(final String tbaFormat) {
		set("tbaFormat", tbaFormat);
	}

	public static boolean isOga() {
		return Boolean.TRUE.equals(get("oga"));
	}

	public static void setOga(final boolean oga) {
		set("oga", oga);
	}

	public static String getOgaFormat() {
		return get("ogaFormat");
	}
	
	public static void setOgaFormat(final String ogaFormat) {
		set("ogaFormat", ogaFormat);
	}

	public static boolean isUta() {
		return Boolean.TRUE.equals(get("uta"));
	}

	public static void setUta(final boolean uta) {
		set("uta", uta);
	}
	
	public static String getUtaFormat() {
		return get("utaFormat");
	}

	public static void setUtaFormat(final String utaFormat) {
		set("utaFormat", utaFormat);
	}

	public static boolean isEsa() {
		return Boolean.TRUE.equals(get("esa"));
	}

	public static void setEsa(final boolean esa) {
		set("esa", esa);
	}

	public static String getEsaFormat() {
		return get("esaFormat");
	}
	
	public static void setEsaFormat(final String esaFormat) {
		set("esaFormat", esaFormat);
	}

	public static boolean isGvc() {
		return Boolean.TRUE.equals(get("gvc"));
	}

	public static void setGvc(final boolean gvc) {
		set("gvc", gvc);
	}

	public static String getGvcFormat() {
		return get("gvcFormat");
	}
	
	public static void setGvcFormat(final String gvcFormat) {
		set("gvcFormat", gvcFormat);
	}

	public static String getGbaFormat() {
		return get("gbaFormat");
	}
	
	public static void setPathTmp(final String pathTmp) {
		set("pathTmp", Utils.checkValidDir(pathTmp));
	}
	
	public static String getPathTmp() {
		return Utils.checkValidDir(get("pathTmp"));
	}
	
	/**
	 * Unlike setProperties, values go in as the objects Properties holds rather than through
	 * toString. Two checks follow: printHelp runs when the file has neither pathToRScript nor
	 * pathToR, and pathTmp defaults to the java.io.tmpdir system property.
	 */
	public static void init(final File f){
		final Properties prop = new Properties();

		try (InputStream input = new FileInputStream(f)) {

			prop.load(input);
			prop.forEach((k,v) -> set((String) k, v));
			
			if (!prop.containsKey("pathToRScript") && !prop.containsKey("pathToR")) {
				PRAMparser.printHelp();
			}

			// The default is stored without checkValidDir, but getPathTmp still applies it on
			// read.
			if (!prop.containsKey("pathTmp")) {
				set("pathTmp", System.getProperty("java.io.tmpdir"));
			}

		} catch (final IOException e){
			System.err.println(e);
		}
	}
}
