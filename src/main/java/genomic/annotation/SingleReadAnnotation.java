/*
 * Holds one mapped single read at one location with the genes and transcripts it overlaps, and
 * renders it as tab-separated key:value text that also carries the read length. Each location is
 * appended to a list shared by the read's locations. Its index there becomes pcrIndex, and a
 * second entry flags all of them as multi-mapped. matchedGenes and matchedUnionTrans are parallel
 * lists, and matchedTrans maps each gene to its hit transcripts.
 */
package genomic.annotation;

import augmentedTree.Interval;

import genomic.Gene;
import genomic.Transcript;

import htsjdk.samtools.SAMRecord;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class SingleReadAnnotation implements Annotation, Interval {

	private final String readID;
	private final String seqName;
	private final boolean strand;
	private final int start;
	private final int stop;
	private final int pcrIndex;
	private final int mismatchCount;
	private final int readLength;
	private final int clippingSize;
	private final int splitCount;
	private final boolean splitInconsistent;
	
	private boolean multiMapped;
	
	private final List<Gene> matchedGenes;
	private final Map<Gene, List<Transcript>> matchedTrans;
	private final List<Boolean> matchedUnionTrans;
	private final long geneDistance;
	private final boolean antiSense;
	
	/**
	 * The caller passes the same mutable pcrDuplicates list for every location of a read. start,
	 * stop and readLength are taken as given rather than from the record.
	 */
	public SingleReadAnnotation(
			final SAMRecord sr,			
			final int start, 
			final int stop, 
			final List<SingleReadAnnotation> pcrDuplicates, 
			final int mismatchCount, 
			final int readLength,
			final int clippingSize, 
			final int splitCount,
			final List<Gene> matchedGenes, 
			final Map<Gene, List<Transcript>> matchedTrans,
			final List<Boolean> matchedUnionTrans,
			final long geneDistance,
			final boolean antiSense) {
		
		this.readID = sr.getReadName();
		this.seqName = sr.getReferenceName();
		// Negated, so true means the read lies on the forward strand.
		this.strand = !sr.getReadNegativeStrandFlag(); 
		this.start = start;
		this.stop = stop;
		this.readLength = readLength;
		this.pcrIndex = pcrDuplicates.size();
		pcrDuplicates.add(this);
		this.mismatchCount = mismatchCount;
		this.clippingSize = clippingSize;
		this.splitCount = splitCount;
		// Always false here, so toShortString never takes its split-inconsistent early return for
		// a single read.
		this.splitInconsistent = false;
		
		this.matchedGenes = matchedGenes;
		this.matchedTrans = matchedTrans;
		this.matchedUnionTrans = matchedUnionTrans;
		this.geneDistance = geneDistance;
		this.antiSense = antiSense;

		// With locations A then B, A is false after its own call and becomes true when B joins; B
		// gets pcrIndex 1.
		if (pcrDuplicates.size() > 1) { // more than one mapping location
			pcrDuplicates.forEach(rpa -> rpa.setMultimapped());
		}
		else {
			multiMapped = false;
		}
	}
	
	public void setMultimapped() {
		multiMapped = true;
	}

	public String getReadID() {
		return readID;
	}
	
	public String getSeqName() {
		return seqName;
	}
	
	public boolean getStrand() {
		return strand;
	}
	
	public int getReadLength() {
		return readLength;
	}

	@Override
	public int getStart() {
		return start;
	}

	@Override
	public int getStop() {
		return stop;
	}
	
	public int getPCRIndex() {
		return pcrIndex;
	}
	
	public int getMismatchCount() {
		return mismatchCount;
	}
	
	public int getClippingSize() {
		return clippingSize;
	}
	
	public int getSplitCount() {
		return splitCount;
	}
	
	public List<Gene> getMatchedGenes() {
		return matchedGenes;
	}
	
	public List<Transcript> getMatchedTrans() {
		List<Transcript> list = new LinkedList<Transcript>();
		matchedTrans.forEach((k,v) -> list.addAll(v));
		return list;
	}
	
	/**
	 * Returns the map's own list, so changes to it show in later output. Returns null for an
	 * unknown gene.
	 */
	public List<Transcript> getMatchedTrans(Gene g) {
		if (matchedTrans.containsKey(g)) {
			return matchedTrans.get(g);
		}
		else {
			return null;
		}
	}

	public List<Gene> getMatchedUnionTrans(){
		// returns only genes, whose union transcript is hit, but not single trans
		return matchedGenes.stream().filter(g -> matchesUnionTransOnly(g)).collect(Collectors.toList());
	}

	/**
	 * g must be in matchedGenes, because its position there selects its union flag.
	 */
	public boolean matchesIntronic(Gene g) {
		return !matchedUnionTrans.get(matchedGenes.indexOf(g));
	}

	/**
	 * True when the gene hit no single transcript but its union transcript is flagged.
	 */
	public boolean matchesUnionTransOnly(Gene g) {
		return (matchedTrans.get(g).isEmpty() && matchedUnionTrans.get(matchedGenes.indexOf(g)));
	}

	public long getGeneDistance() {
		return geneDistance;
	}
	
	public boolean isMultiMapped() {
		return multiMapped;
	}
	
	public boolean isAntiSense() {
		return antiSense;
	}
	
	public boolean isAntiSenseOnly() {
		return (isAntiSense() && getMatchedGenes().isEmpty());
	}
	
	public boolean isIntergenic() {
		return geneDistance != 0;
	}
	
	public boolean isSplitInconsistent() {
		return splitInconsistent;
	}
	
	@Override
	public String toString() {
		return getReadID()+"\t"+toShortString();
	}
	
	public String toShortString() {
		if (isSplitInconsistent()) {
			return "split-inconsistent:true";
		} 
		StringBuilder sb = new StringBuilder("mm:").append(getMismatchCount()).append("\t");
		sb.append("length:").append(getReadLength()).append("\t");
		sb.append("clipping:").append(getClippingSize()).append("\t");
		sb.append("gcount:").append(getMatchedGenes().size()).append("\t");
		sb.append("nsplit:").append(getSplitCount()).append("\t");
		// Antisense-only wins over the next branch, which also covers reads with no genes. So a
		// read with no genes prints antisense:true only when it is flagged antisense.
		if (isAntiSenseOnly()) {
			sb.append("gdist:").append(getGeneDistance()).append("\t");
			sb.append("antisense:true").append("\t");
		}
		else if (isIntergenic() || getMatchedGenes().isEmpty()) {
			sb.append("gdist:").append(getGeneDistance()).append("\t");
			sb.append("antisense:false").append("\t");
		} 
		else {
			if (!getMatchedGenes().isEmpty()) {
				StringBuilder geneSB = new StringBuilder();
				// Per gene this gives id,biotype: then MERGED, INTRON or comma-joined transcript
				// ids. For genes G1 (MERGED) and G2 (T5) this yields G1,b:MERGED|G2,c:T5 once the
				// trailing '|' is cut.
				getMatchedGenes().forEach(g -> {
					geneSB.append(g.getId()).append(",").append(g.getBiotype()).append(":");
					if (matchesUnionTransOnly(g)) {
						geneSB.append("MERGED");
					}
					else if (matchesIntronic(g)) {
						geneSB.append("INTRON");
					}
					else {
						getMatchedTrans(g).forEach(t -> geneSB.append(t.getId()).append(","));
						geneSB.setLength(geneSB.length()-1);
					}
					geneSB.append("|");
				});
				geneSB.setLength(geneSB.length()-1);
				sb.append(geneSB).append("\t");
			}
		}
		sb.append("pcrindex: ").append(getPCRIndex()).append("\t");
		// Cuts the final tab, so the line ends with pcrindex: N.
		sb.setLength(sb.length()-1);

		return sb.toString();
	}
}
