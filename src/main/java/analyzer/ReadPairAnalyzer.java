/*
 * Tallies simulated read pairs from tab-separated mapping files and plots the results. The
 * constructor opens three buffered writers, which callers get through the getters to write forward
 * FASTQ, reverse FASTQ and mapping output. Files registered with addAll(File) are read by analyze.
 * For each line it records the fragment length and the mutation count of each mate, and for each
 * requested flag it counts the mates that pass that flag. export then draws a bar plot of those
 * counts and density plots of both distributions, and can link them into an HTML overview.
 */
package analyzer;

import genomic.GenomicRegion;
import genomic.annotation.ReadPair;

import gnu.trove.map.hash.TByteIntHashMap;

import helper.Config;
import helper.HTMLWriter;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import plotter.BarPlot;
import plotter.DensityPlot;

/**
 * Dedicated class for analysis of simulated read pairs
 * 
 */
public class ReadPairAnalyzer {
	
	public static final boolean FAST_MODE = true;
	public static final boolean SLOW_MODE = false;
	
	/**
	 * These are bit flags combined with OR. Each set bit adds one condition that a single read
	 * must meet, and decodeFlag turns the combination into its plot label.
	 */
	public static final byte UNSPLICED = 0x1;
	public static final byte SPLICED = 0x2;
	public static final byte NO_MISMATCHES = 0x4;
	public static final byte MISMATCHES = 0x8;
	public static final byte NO_SHORT_EXONS = 0x10;
	
	/**
	 * No bit is set, so every read passes and decodeFlag labels the flag "All".
	 */
	public static final byte ALL = 0x0;
	
	private final File fwdFastQ;
	private final File revFastQ;
	private final File simulMapping;
	private BufferedWriter fwdWriter;
	private BufferedWriter revWriter;
	private BufferedWriter simulWriter;
	
	private final List<File> files;
	private final List<ReadPair> pairs;
	private final TByteIntHashMap counts;
	private final List<Integer> fragLengthCounts;
	private final List<Integer> mutCounts;
	private final boolean mode;

	public ReadPairAnalyzer(boolean mode, File fwdFastQ, File revFastQ, File simulMapping) {
		this.files = new LinkedList<>();
		this.pairs = new LinkedList<>();
		this.counts = new TByteIntHashMap();
		this.fragLengthCounts = new LinkedList<>();
		this.mutCounts = new LinkedList<>();
		this.mode = mode;
		this.fwdFastQ = fwdFastQ;
		this.revFastQ = revFastQ;
		this.simulMapping = simulMapping;
		try {
			// FileWriter truncates each file as soon as the analyzer is built, and an open failure
			// is rethrown as UncheckedIOException.
			this.fwdWriter = new BufferedWriter(new FileWriter(fwdFastQ), 32784);
			this.revWriter = new BufferedWriter(new FileWriter(revFastQ), 32784);
			this.simulWriter = new BufferedWriter(new FileWriter(simulMapping), 32784);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
	
	public void add(ReadPair rp) {
		this.pairs.add(rp);
	}
	
	public void addAll(Collection<ReadPair> pairs) {
		pairs.forEach(rp -> add(rp));
	}
	
	public void addAll(Map<?,Collection<ReadPair>> pairs) {
		pairs.values().forEach(c -> addAll(c));
	}
	
	public void addAll(File f) {
		this.files.add(f);
	}
	
	public void analyze(List<Byte> flags) {
		analyzeFastMode(flags);
	}
	
	private void analyzeFastMode(List<Byte> flags) {
		// count[i] counts single reads passing flags.get(i), so each line adds 0, 1 or 2.
		final int[] count = new int[flags.size()];
		this.files.forEach(f -> {
			try (BufferedReader reader = new BufferedReader(new FileReader(f))) {
				reader.readLine(); //skip header
				String line;
				while((line = reader.readLine()) != null) {
					// The limit of -1 keeps trailing empty fields, so the blank mutation columns 8
					// and 9 still exist for getMutationCount.
					String[] data = line.split("\t", -1);
					int mutFwd = getMutationCount(data, false);
					int mutRev = getMutationCount(data, true);
					// Fragment length is the number after the first '-' in column 7 minus the
					// number before the first '-' in column 6. For example, "100-150" and
					// "300-350" give 350 - 100 = 250.
					fragLengthCounts.add(Integer.parseInt(data[7].substring(data[7].indexOf('-')+1)) - 
							Integer.parseInt(data[6].substring(0,data[6].indexOf('-'))));
					mutCounts.add(mutFwd);
					mutCounts.add(mutRev);
					for (int flagIndex = 0; flagIndex < flags.size(); flagIndex++) {
						byte flag = flags.get(flagIndex);
						boolean putFwd = true, putRev = true;
						// Conditions are ANDed, so a read passes only if it meets every set bit. A
						// read is spliced when its region vector in column 4 (forward) or 5
						// (reverse) contains '|'.
						if((flag & UNSPLICED) == UNSPLICED) {
							putFwd &= !data[4].contains("|");
							putRev &= !data[5].contains("|");
						} 
						if((flag & SPLICED) == SPLICED) {
							putFwd &= data[4].contains("|");
							putRev &= data[5].contains("|");
						}
						if((flag & NO_MISMATCHES) == NO_MISMATCHES) {
							putFwd &= mutFwd == 0;
							putRev &= mutRev == 0;
						}
						if((flag & MISMATCHES) == MISMATCHES) {
							putFwd &= mutFwd > 0;
							putRev &= mutRev > 0;
						}
						if((flag & NO_SHORT_EXONS) == NO_SHORT_EXONS) {
							List<GenomicRegion> fwdVectors = ReadPair.decodeRegionVectorString(data[4]);
							List<GenomicRegion> revVectors = ReadPair.decodeRegionVectorString(data[5]);
							// A read fails if any of its regions has stop minus start of 5 or
							// less. For example, a region from 10 to 15 gives 5 and excludes the
							// read.
							putFwd &= !fwdVectors.stream().anyMatch(g -> (g.getStop()-g.getStart())<=5);
							putRev &= !revVectors.stream().anyMatch(g -> (g.getStop()-g.getStart())<=5);
						}
						count[flagIndex] += (putFwd?1:0) + (putRev?1:0);
					}
				}
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		});
		for(int x = 0; x < flags.size(); x++) {
			// A zero count is stored as 1, so a flag that no read passed still shows as 1 in the
			// plot. A flag listed twice keeps its last count.
			if(count[x] == 0) count[x]++;
			counts.put(flags.get(x), count[x]);
		}
	}
	
	public void export(Analyzer.Format f) {
		switch(f) {
		case ALL:
			// ALL writes the plots to the output directory, and HTML writes them to the temporary
			// directory. Both build simulation.html, while PLOTS writes only the images.
			HTMLWriter.createPlotOverview(exportPlots(Config.getPathOutput()), Config.getPathOutput() + "simulation.html");
			break;
		case HTML:
			HTMLWriter.createPlotOverview(exportPlots(Config.getPathTmp()), Config.getPathOutput() + "simulation.html");
			break;
		case PLOTS:
			exportPlots(Config.getPathOutput());
			break;
		}
	}
	
	private List<File> exportPlots(String path) {
		List<File> outFiles = new LinkedList<>();
		List<String> names = new LinkedList<>();
		// Labels and values come from two separate passes over the map, so they pair up only
		// because keySet and valueCollection iterate in the same order.
		counts.keySet().forEach(b -> names.add(decodeFlag(b)));
		List<Integer> values = new LinkedList<>();
		counts.valueCollection().forEach(i -> values.add(i));
		File f1 = new File(path + "readSimulation.png"); outFiles.add(f1);
		BarPlot bars = new BarPlot("", "Read counts", "Simulated read pairs", names, values, false, false);
		bars.plot(f1);
		File f2 = new File(path + "fragLengthDist.png"); outFiles.add(f2);
		
		DensityPlot fragLengths = new DensityPlot("", "Fragment length", "", false, false);
		fragLengths.addValues("Fragment lengths", fragLengthCounts);
		fragLengths.plot(f2);
		
		File f3 = new File(path + "mutCountDist.png"); outFiles.add(f3);
		
		DensityPlot mutDist = new DensityPlot("", "Mutation count", "", false, false);
		mutDist.addValues("Mutation counts", mutCounts);
		mutDist.plot(f3);
		
		return outFiles;
	}
	
	public boolean getMode() {
		return mode;
	}
	
	public Writer getFwdFastQWriter() {
		return fwdWriter;
	}

	public Writer getRevFastQWriter() {
		return revWriter;
	}

	public Writer getSimulMappingWriter() {
		return simulWriter;
	}
	
	public File getFwdFile() {
		return fwdFastQ;
	}

	public File getRevFile() {
		return revFastQ;
	}

	public File getSimulFile() {
		return simulMapping;
	}
	
	/**
	 * Labels are concatenated in bit order. SPLICED|MISMATCHES gives "SM", and
	 * UNSPLICED|NO_SHORT_EXONS gives "!S!5".
	 */
	public static String decodeFlag(byte flag) {
		String flagName = "";
		if((flag & ReadPairAnalyzer.UNSPLICED) == ReadPairAnalyzer.UNSPLICED) flagName += "!S";
		if((flag & ReadPairAnalyzer.SPLICED) == ReadPairAnalyzer.SPLICED) flagName += "S";
		if((flag & ReadPairAnalyzer.NO_MISMATCHES) == ReadPairAnalyzer.NO_MISMATCHES) flagName += "!M";
		if((flag & ReadPairAnalyzer.MISMATCHES) == ReadPairAnalyzer.MISMATCHES) flagName += "M";
		if((flag & ReadPairAnalyzer.NO_SHORT_EXONS) == ReadPairAnalyzer.NO_SHORT_EXONS) flagName += "!5";
		return flagName.equals("") ? "All" : flagName;
	}
	
	/**
	 * Column 8 holds forward mutations and column 9 holds reverse mutations as a comma-separated
	 * list. A blank field gives 0, and "a,b,c" gives 2 commas + 1 = 3.
	 */
	private static int getMutationCount(String[] data, boolean reverse) {
		String field = data[8 + (reverse ? 1 : 0)];
		if(field.trim().length() == 0) return 0;
		else return StringUtils.countMatches(field, ',') + 1;
	}
}
