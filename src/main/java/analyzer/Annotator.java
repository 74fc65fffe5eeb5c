package analyzer;

import augmentedTree.Interval;
import augmentedTree.IntervalTree;

import genomic.annotation.GenomeAnnotation;

import htsjdk.samtools.SAMProgramRecord;
import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SamReader;
import htsjdk.samtools.SamReaderFactory;
import htsjdk.samtools.ValidationStringency;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Reads SAM/BAM files, one thread per file, and keeps the annotation of every read or read pair
 * per file and sequence.
 */
public abstract class Annotator<T extends Interval> {

	/**
	 * NRP keeps all pairs; NUR keeps only the first of each duplicate group.
	 */
	public enum Mode { NRP, NUR }

	private final GenomeAnnotation ga;
	private final Mode mode;
	protected Map<File, Thread> annotatorThreads = new ConcurrentHashMap<>();
	private final Map<File, Map<String, IntervalTree<T>>> annotations = new ConcurrentHashMap<>();

	public Annotator(GenomeAnnotation ga, Mode mode) {
		this.ga = ga;
		this.mode = mode;
	}

	public GenomeAnnotation getGenomeAnnotation() {
		return ga;
	}

	public Mode getMode() {
		return mode;
	}

	/**
	 * Starts a thread that annotates the given file.
	 *
	 * @return false if the file was added before.
	 */
	public synchronized boolean add(File samFile) {
		if (annotatorThreads.containsKey(samFile)) {
			return false;
		}
		Thread t = new Thread(() -> read(samFile));
		annotatorThreads.put(samFile, t);
		t.start();
		return true;
	}

	/**
	 * Hands each record to analyze: mapped mates together, first of pair as fw, once both were
	 * read; unpaired records alone.
	 */
	private void read(File samFile) {
		SamReaderFactory factory = SamReaderFactory.makeDefault().validationStringency(ValidationStringency.SILENT);
		try (SamReader reader = factory.open(samFile)) {
			List<SAMProgramRecord> programs = reader.getFileHeader().getProgramRecords();
			String mapper = programs.isEmpty() || programs.get(0).getProgramName() == null ? "" : programs.get(0).getProgramName();
			Map<String, List<T>> readList = new HashMap<>();
			Map<String, SAMRecord> waiting = new HashMap<>();
			for (SAMRecord r : reader) {
				if (!r.getReadPairedFlag()) {
					save(samFile, r, null, readList, mapper);
				} else if (!r.getReadUnmappedFlag() && !r.getMateUnmappedFlag()) {
					SAMRecord mate = waiting.remove(r.getReadName() + "\t" + r.getMateReferenceName() + "\t" + r.getMateAlignmentStart());
					if (mate == null) {
						waiting.put(r.getReadName() + "\t" + r.getReferenceName() + "\t" + r.getAlignmentStart(), r);
					} else if (r.getFirstOfPairFlag()) {
						save(samFile, r, mate, readList, mapper);
					} else {
						save(samFile, mate, r, readList, mapper);
					}
				}
			}
		} catch (IOException e) {
			System.err.println(e);
		}
	}

	private void save(File samFile, SAMRecord fw, SAMRecord rw, Map<String, List<T>> readList, String mapper) {
		T result = analyze(fw, rw, readList, mapper);
		if (result != null) {
			save(samFile, result);
		}
	}

	protected abstract T analyze(SAMRecord fw, SAMRecord rw, Map<String, List<T>> readList, String mapper);

	protected abstract void save(File samFile, T output);

	/**
	 * Waits until the file's thread has finished.
	 */
	public void waitFor(File samFile) {
		Thread t = annotatorThreads.get(samFile);
		if (t != null) {
			try {
				t.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	public synchronized void addAnnotation(File samFile, String seqName, T annotation) {
		annotations.computeIfAbsent(samFile, f -> new ConcurrentHashMap<>())
				.computeIfAbsent(seqName, s -> new IntervalTree<>()).add(annotation);
	}

	/**
	 * Waits for the file, then returns a new tree of all its annotations.
	 */
	public IntervalTree<T> getAnnotations(File samFile) {
		waitFor(samFile);
		IntervalTree<T> all = new IntervalTree<>();
		annotations.getOrDefault(samFile, new HashMap<>()).values().forEach(all::addAll);
		return all;
	}

	/**
	 * Waits for the file, then returns the tree of the given sequence, empty if it has none.
	 */
	public IntervalTree<T> getAnnotations(File samFile, String seqName) {
		waitFor(samFile);
		return annotations.getOrDefault(samFile, new HashMap<>()).getOrDefault(seqName, new IntervalTree<>());
	}

	/**
	 * Forgets the file and its annotations.
	 */
	public void drop(File samFile) {
		annotatorThreads.remove(samFile);
		annotations.remove(samFile);
	}
}
