/*
 * Holds one mapped read pair at one location together with the genes and transcripts it overlaps,
 * and renders it as tab-separated key:value text. The constructor records its position in a list
 * shared by all locations of the same read, and flags every entry in that list as multi-mapped
 * once it holds more than one. Gene queries find a gene's flag in matchedUnionTrans by the gene's
 * index in matchedGenes, so the two lists run in parallel.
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

public class ReadPairAnnotation implements Annotation, Interval {
	
	private final String readID;
	private final String seqName;
	private final boolean strand;
	private final int start;
	private final int stop;
	private final int pcrIndex;
	private final int mismatchCount;
	private final int clippingSize;
	private final int splitCount;
	private final boolean splitInconsistent;
	
	private boolean multiMapped;
	
	private final List<Gene> matchedGenes;
	private final Map<Gene, List<Transcript>> matchedTrans;
	private final List<Boolean> matchedUnionTrans;
	private final long geneDistance;
	private final boolean antiSense;
	
	public ReadPairAnnotation(
			final SAMRecord fw, 
			final SAMRecord rw,
			final int start, 
			final int stop, 
			final List<ReadPairAnnotation> pcrDuplicates,
			final int mismatchCount, 
			final int clippingSize, 
			final int splitCount,
			final boolean splitInconsistent,
			final List<Gene> matchedGenes, 
			final Map<Gene, List<Transcript>> matchedTrans,
			final List<Boolean> matchedUnionTrans,
			final long geneDistance,
			final boolean antiSense) {
		
		this.readID = fw.getReadName();
		this.seqName = fw.getReferenceName();
		this.strand = rw.getReadNegativeStrandFlag(); // strand taken from the second read of the pair
		this.start = start;
		this.stop = stop;
		// The size is read before this entry is added. For example, the third location of a read
		// gets index 2, the list then holds three entries, and all three get flagged.
		this.pcrIndex = pcrDuplicates.size();
		pcrDuplicates.add(this);
		this.mismatchCount = mismatchCount;
		this.clippingSize = clippingSize;
		this.splitCount = splitCount;
		this.splitInconsistent = splitInconsistent;
		
		this.matchedGenes = matchedGenes;
		this.matchedTrans = matchedTrans;
		this.matchedUnionTrans = matchedUnionTrans;
		this.geneDistance = geneDistance;
		this.antiSense = antiSense;

		// The first entry keeps false here until a later constructor call on the same list flips
		// it, so the flag can change after construction.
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
	
	/**
	 * Builds a new list of every gene's transcripts, in the map's iteration order.
	 */
	public List<Transcript> getMatchedTrans() {
		List<Transcript> list = new LinkedList<Transcript>();
		matchedTrans.forEach((k,v) -> list.addAll(v));
		return list;
	}
	
	/**
	 * Hands back the stored list itself, or null when the gene has no entry.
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
	 * g must be in matchedGenes, whose index locates its flag. Returns true when that
	 * union-transcript flag is false.
	 */
	public boolean matchesIntronic(Gene g) {
		return !matchedUnionTrans.get(matchedGenes.indexOf(g));
	}
	
	/**
	 * Needs g in both matchedTrans and matchedGenes. Returns true only for an empty transcript
	 * list with the union flag set.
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
	
	/**
	 * Any non-zero distance counts, negative as well as positive.
	 */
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
		sb.append("clipping:").append(getClippingSize()).append("\t");
		sb.append("gcount:").append(getMatchedGenes().size()).append("\t");
		sb.append("nsplit:").append(getSplitCount()).append("\t");
		// This is tested first, so a pair with no genes and the antisense flag prints
		// antisense:true. Other pairs with no genes or with a non-zero distance print
		// antisense:false.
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
				// Each gene becomes id,biotype: followed by MERGED, INTRON or its transcript ids,
				// and genes are joined by '|'. For example, gene G1 with transcripts T1 and T2
				// gives G1,b:T1,T2.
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
						// Cuts the comma after the last transcript id.
						geneSB.setLength(geneSB.length()-1);
					}
					geneSB.append("|");
				});
				geneSB.setLength(geneSB.length()-1);
				sb.append(geneSB).append("\t");
			}
		}
		sb.append("pcrindex: ").append(getPCRIndex()).append("\t");
		// Cuts the tab after pcrindex, giving for example mm:1, clipping:0, gcount:1, nsplit:2,
		// the gene field and pcrindex: 0, all tab-separated.
		sb.setLength(sb.length()-1);
		
		return sb.toString();
	}

}
