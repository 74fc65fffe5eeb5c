package genomic.annotation;

import genomic.Gene;
import genomic.Transcript;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * All genes, transcripts and CDS of one GTF file.
 */
public class GenomeAnnotation {

	private final File source;
	private final Map<String, Gene> genes = new LinkedHashMap<>();
	private final Map<String, Transcript> transcripts = new LinkedHashMap<>();
	/** Genes per sequence name, in file order */
	private final Map<String, List<Gene>> genesByChr = new LinkedHashMap<>();
	private int cdsCount = 0;

	public GenomeAnnotation(String path) {
		this.source = new File(path);
	}

	public File getSource() {
		return source;
	}

	/**
	 * Returns the file name, which is put in front of output file names.
	 */
	public String getSourceName() {
		return source.getName();
	}

	public void addGene(Gene g) {
		genes.put(g.getId(), g);
		genesByChr.computeIfAbsent(g.getSeqname(), k -> new ArrayList<>()).add(g);
	}

	public Gene getGene(String id) {
		return genes.get(id);
	}

	/**
	 * Adds the transcript to its gene and indexes it by id.
	 */
	public void addTranscript(Transcript t, Gene g) {
		g.addTranscript(t);
		transcripts.put(t.getId(), t);
	}

	public Transcript getTranscript(String id) {
		return transcripts.get(id);
	}

	public void addCDS() {
		cdsCount++;
	}

	public int getCDSCount() {
		return cdsCount;
	}

	public List<Gene> getGenes() {
		return new ArrayList<>(genes.values());
	}

	public Collection<Transcript> getTranscripts() {
		return transcripts.values();
	}

	public List<Gene> getGenesSorted() {
		List<Gene> sorted = getGenes();
		sorted.sort((g1, g2) -> g1.getId().compareTo(g2.getId()));
		return sorted;
	}

	public List<String> getChromosomes() {
		return new ArrayList<>(genesByChr.keySet());
	}

	public Collection<Gene> getGenesOnChr(String chr) {
		return genesByChr.getOrDefault(chr, Collections.emptyList());
	}

	/**
	 * Genes on chr that overlap [start, end]; a null bound is open, an unknown chr gives none.
	 */
	public Stream<Gene> stream(String chr, Integer start, Integer end) {
		return getGenesOnChr(chr).stream()
				.filter(g -> (start == null || g.getStop() >= start) && (end == null || g.getStart() <= end));
	}

	public Iterator<Gene> iterator(String chr, int start, int end) {
		return stream(chr, start, end).iterator();
	}

	/**
	 * Copies of all genes with their ids cut before the first c, each holding the same
	 * transcripts; the genes of this annotation stay unchanged.
	 */
	public List<Gene> getGenesFuzzy(char c) {
		List<Gene> fuzzy = new ArrayList<>(genes.size());
		for (Gene g : genes.values()) {
			try {
				Gene copy = g.clone();
				int cut = g.getId().indexOf(c);
				copy.setID(cut < 0 ? g.getId() : g.getId().substring(0, cut));
				copy.getTranscripts().addAll(g.getTranscripts());
				fuzzy.add(copy);
			} catch (CloneNotSupportedException e) {
				System.err.println(e);
			}
		}
		return fuzzy;
	}

	/**
	 * Biotype to the transcript count of each gene of that biotype.
	 */
	public Map<String, List<Integer>> getTranscriptsByGeneBioType() {
		return genes.values().stream().collect(Collectors.groupingBy(Gene::getBiotype,
				Collectors.mapping(Gene::getNumOfTrans, Collectors.toCollection(ArrayList::new))));
	}

	public List<Gene> getGenesByGeneBioType(String biotype) {
		return genes.values().stream().filter(g -> g.getBiotype().equals(biotype))
				.collect(Collectors.toCollection(ArrayList::new));
	}
}
