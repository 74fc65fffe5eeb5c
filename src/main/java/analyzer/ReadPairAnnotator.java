package analyzer;

import genomic.Exon;
import genomic.Gene;
import genomic.Transcript;
import genomic.annotation.GenomeAnnotation;
import genomic.annotation.ReadPairAnnotation;

import gnu.trove.map.hash.THashMap;

import helper.Utils;

import htsjdk.samtools.AlignmentBlock;
import htsjdk.samtools.Cigar;
import htsjdk.samtools.CigarElement;
import htsjdk.samtools.CigarOperator;
import htsjdk.samtools.SAMRecord;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Specialized annotator for the analysis of read pairs.
 */
public class ReadPairAnnotator extends Annotator<ReadPairAnnotation> {

	private final int fuzzyness;
	
	/**
	 * Initializes a new ReadPairAnnotator instance using the defaut allowed mismatch/clipping counts of 0.
	 * @param ga input genome annotation.
	 * @param m initial statistic tracking mode.
	 * @see Mode
	 */
	public ReadPairAnnotator(GenomeAnnotation ga, Mode m) {
		this(ga, m, 0);
	}
	
	/**
	 * Initializes a new ReadPairAnnotator instance using the specified maximum allowed mismatch/clipping counts.
	 * @param ga input genome annotation.
	 * @param m initial statistic tracking mode.
	 * @param f overhang for identification of overlaps (junction distance in nt) and maximum number of allowed clipping events.
	 * @see Mode
	 */
	public ReadPairAnnotator(GenomeAnnotation ga, Mode m, int f) {
		super(ga,m);
		this.fuzzyness = f;
	}

	/**
	 * Determines whether or not the supplied read pair matches in any way to the genome annotation.
	 * @param fw read pair forward sam record.
	 * @param rw read pair reverse sam record.
	 * @return read pair annotation instance for later querying. 
	 */
	@Override
	protected ReadPairAnnotation analyze(SAMRecord fw, SAMRecord rw, Map<String, List<ReadPairAnnotation>> readList, String mapper) {
		if(rw == null) return null; //a record without its mate is no pair
		List<Gene> matchedGenes = new LinkedList<>();
		Map<Gene,List<Transcript>> matchedTrans = new THashMap<>();
		List<Boolean> matchedUnionTrans = new LinkedList<>();
		// Starts at Integer.MAX_VALUE as the marker for "no gene on this strand seen near the
		// fragment", tested after the loop.
		long geneDistance = Integer.MAX_VALUE;
		boolean antiSense = false;
		int fragmentStart = Math.min(fw.getAlignmentStart(), rw.getAlignmentStart());
		int fragmentEnd = Math.max(fw.getAlignmentEnd(), rw.getAlignmentEnd());
		int mismatchCount = getMismatchCount(fw)+getMismatchCount(rw);
		int clippingSize = getClippingSize(fw) + getClippingSize(rw);
		boolean splitInconsistent = isSplitInconsistent(fw, rw); //Rules out genes because no junction can match
		int splitCount = getSplitCount(fw, rw);
		if(!splitInconsistent && fw.getReferenceName().equals(rw.getReferenceName())) {
			Iterator<Gene> it = getGenomeAnnotation().iterator(fw.getReferenceName(), fragmentStart, fragmentEnd);
			while(it.hasNext()) {
				Gene g = it.next();
				int geneStart = g.getStart()-fuzzyness;
				int geneEnd = g.getStop()+fuzzyness;
				// A gene on the opposite strand never becomes a match; it only sets antiSense when
				// it fully contains the fragment.
				if(g.isNegativeStrand() != fw.getReadNegativeStrandFlag()) {
					if(!antiSense && geneStart <= fragmentStart && geneEnd >= fragmentEnd) antiSense = true; //read pair matches gene in terms of position, but not strand
					continue;
				}
				if(geneStart > fragmentStart || geneEnd < fragmentEnd) //gene does not contain the whole read pair
				{ 
					// Once an overlapping or containing gene has been found, distances to other
					// genes are irrelevant.
					if(geneDistance == 0) continue;
					if((geneStart > fragmentStart && geneStart < fragmentEnd) || (geneEnd > fragmentStart && geneEnd < fragmentEnd)) {
						//Read pair contains beginning or end of gene, but does not match it completely (lengthwise)
						geneDistance = 0;
						continue;
					}
					// Distance is one less than the gap, so adjacent positions give 0.
					int minDistance = Math.min(Math.abs(geneEnd-fragmentStart), Math.abs(geneStart-fragmentEnd)) - 1;
					geneDistance = Math.min(geneDistance, minDistance);
				} 
				else {
					matchedGenes.add(g);
					geneDistance = 0;
				}
			}
			//pairs not overlapping with any gene get the distance to the closest gene on the whole sequence instead
			if(geneDistance == Integer.MAX_VALUE) {
				//Get minimal distance of any gene on the same strand
				geneDistance = getGenomeAnnotation().stream(fw.getReferenceName(), null, null).
						filter(g -> g.isNegativeStrand() == fw.getReadNegativeStrandFlag()).
						mapToInt(g -> Math.min(Math.abs(g.getStop() - fragmentStart), Math.abs(g.getStart() - fragmentEnd))-1).
						min().orElse(Integer.MAX_VALUE);
				if(geneDistance < 0) {
					//negative distances are clamped to zero
					geneDistance = 0;
				}
			}
		}
		
		// Sorting by id gives matchedGenes, matchedTrans and matchedUnionTrans a stable shared
		// order; matchedUnionTrans is filled by index in this order.
		Collections.sort(matchedGenes, (g1,g2) -> g1.getId().compareTo(g2.getId()));
		matchedGenes.forEach(g -> {
			List<Transcript> matched = g.getTranscriptsSorted().stream().
					filter(t -> matchesTranscript(fw, t, fuzzyness) && matchesTranscript(rw, t, fuzzyness)).
					collect(Collectors.toList());
			matchedTrans.put(g, matched);
			if(matched.size() > 0) matchedUnionTrans.add(true);
			else matchedUnionTrans.add(matchesUnionTranscript(fw, g) && matchesUnionTranscript(rw, g));
		});
		
		String identifier = getIdentifier(fw,rw);
		// Pairs with an identical identifier share one list, which ReadPairAnnotation receives to
		// track PCR duplicates.
		if(!readList.containsKey(identifier)) readList.put(identifier, new LinkedList<ReadPairAnnotation>());
		List<ReadPairAnnotation> pcrDuplicates = readList.get(identifier);
		return new ReadPairAnnotation(fw, rw, fragmentStart, fragmentEnd, 
															pcrDuplicates, mismatchCount, clippingSize, 
															splitCount, splitInconsistent, matchedGenes, matchedTrans, 
															matchedUnionTrans, geneDistance, antiSense);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void save(File samFile, ReadPairAnnotation rpa) {
		switch(getMode()) {
		case NUR:
			// In NUR mode only the first pair of each duplicate group (PCR index 0) is stored.
			if(rpa.getPCRIndex() == 0) addAnnotation(samFile, rpa.getSeqName(), rpa); //only pairs with no duplicates
			break;
		default:
			addAnnotation(samFile, rpa.getSeqName(), rpa);
			break;
		}
	}
	
	/**
	 * Gets lengths of specific CIGAR values
	 * @param c input CIGAR string.
	 * @param o CIGAR operator. 
	 * @return length of the specified CIGAR operator or 0 if the operator is not in the CIGAR string.
	 * @see CigarElement
	 */
	public static int getCigarValue(Cigar c, CigarOperator o) {
		// Returns the length of the first element with that operator only, not the sum over all
		// such elements.
		for(CigarElement e : c.getCigarElements()) if(e.getOperator().equals(o)) return e.getLength();
		return 0;
	}
	
	/**
	 * Determines paired number of splits spanned by the paired sam record.
	 * @param fw forward read pair SAM record.
	 * @param rw reverse read pair SAM record.
	 * @return number of unique splits (junctions) spanned.
	 * @see SAMRecord
	 */
	public static int getSplitCount(SAMRecord fw, SAMRecord rw) {
		List<int[]> fwIntrons = convertToIntronBlocks(fw);
		List<int[]> rwIntrons = convertToIntronBlocks(rw);
		// The longer list drives the outer loop so every shared junction is checked against it.
		if(fwIntrons.size() < rwIntrons.size()) {
			List<int[]> temp = fwIntrons;
			fwIntrons = rwIntrons;
			rwIntrons = temp;
		}
		for(int x = 0; x < fwIntrons.size(); x++) {
			int[] fwIntron = fwIntrons.get(x);
			for(int y = 0; y < rwIntrons.size(); y++) {
				int[] rwIntron = rwIntrons.get(y);
				// Introns shared by both mates and zero-length gaps are removed so each junction
				// is counted once; y-- compensates for the removed element.
				if(Arrays.equals(fwIntron, rwIntron) || rwIntron[0] == rwIntron[1]) {
					rwIntrons.remove(rwIntron);
					y--;
				}
			}
			if(fwIntron[0] == fwIntron[1]) {
				fwIntrons.remove(fwIntron);
				x--;
			}
		}
		return fwIntrons.size() + rwIntrons.size();
	}
	
	/**
	 * Gets the number of mismatches in the given SAM record.
	 * @param read input SAM record.
	 * @return number of mismatches.
	 * @see SAMRecord
	 */
	public static int getMismatchCount(SAMRecord read) {
        // Sources are tried in order: X operations, then NM, then nM, then XM; a record with none
        // counts as 0 mismatches.
        if (read.getCigar().containsOperator(CigarOperator.X)) return getCigarValue(read.getCigar(), CigarOperator.X);
        if (read.getAttribute("NM") != null) return (Integer) read.getAttribute("NM");
        if (read.getAttribute("nM") != null) return (Integer) read.getAttribute("nM");  //STAR specific
        if (read.getAttribute("XM") != null) return (Integer) read.getAttribute("XM");
        return 0;
    }
	
	/**
	 * Gets the size of parts that are clipped from the given SAM record.
	 * @param read input SAM record.
	 * @return sum of clipped nucleotide counts before and after the aligned part of the read.
	 */
	public static int getClippingSize(SAMRecord read) {
		return Math.abs(read.getUnclippedStart() - read.getAlignmentStart()) +
				Math.abs(read.getUnclippedEnd()-read.getAlignmentEnd()); 
	}
	
	/**
	 * Determines if either SAM record is split inconsistently between both pairs.
	 * @param fw forward read pair SAM record.
	 * @param rw reverse read pair SAM record.
	 * @return whether or not either SAM record is split inconsistently between both pairs.
	 */
	public static boolean isSplitInconsistent(SAMRecord fw, SAMRecord rw) {
		List<EditableAlignmentBlock> fwFiltered = filterBlocks(fw);
		List<EditableAlignmentBlock> rwFiltered = filterBlocks(rw);
		// With fewer than two fused blocks in each mate there are no introns, so no inconsistency
		// is possible.
		if(fwFiltered.size() < 2 && rwFiltered.size() < 2) return false;
		List<int[]> fwIntrons = convertToIntronBlocks(fwFiltered);
		List<int[]> rwIntrons = convertToIntronBlocks(rwFiltered);
		// A mate is inconsistent if any of its aligned blocks starts, ends or lies across an
		// intron of the other mate.
		boolean splitInconsistent = 
				fwFiltered.stream().anyMatch(b -> rwIntrons.stream().anyMatch(i -> 
					(b.getReferenceStart() >= i[0] && b.getReferenceStart() < i[1]) ||
					(b.getReferenceStart() + b.getLength() > i[0] && b.getReferenceStart() + b.getLength() < i[1]) ||
					(b.getReferenceStart() < i[0] && b.getReferenceStart() + b.getLength() >= i[1])
				));
		splitInconsistent |=
				rwFiltered.stream().anyMatch(b -> fwIntrons.stream().anyMatch(i -> 
					(b.getReferenceStart() >= i[0] && b.getReferenceStart() < i[1]) ||
					(b.getReferenceStart() + b.getLength() > i[0] && b.getReferenceStart() + b.getLength() < i[1]) ||
					(b.getReferenceStart() < i[0] && b.getReferenceStart() + b.getLength() >= i[1])
				));
		return splitInconsistent;
	}

	/**
	 * Determines if single SAM record matches given transcript with specified fuzzyness.
	 * @param read input SAM record.
	 * @param t transcript that is matched against.
	 * @param fuzzyness allowed deviation from the exon boundaries in nt.
	 * @return whether or not the SAM record matches the given transcript either perfectly or within the given boundaries.
	 */
	public static boolean matchesTranscript(SAMRecord read, Transcript t, int fuzzyness) {
		boolean match = true;
		List<EditableAlignmentBlock> readBlocks = filterBlocks(read.getAlignmentBlocks());
		// Exons are requested for the read's 0-based start and total aligned length, and must
		// correspond one to one with the fused blocks.
		List<Exon> exons = t.getExons(read.getAlignmentStart()-1, readBlocks.stream().mapToInt(b -> b.getLength()).sum());
		if(readBlocks.size() != exons.size()) return false;
		Exon exon;
		EditableAlignmentBlock block;
		exon = exons.remove(0);
		block = readBlocks.remove(0);
		// With a single block only the outer edges are checked: the block may not extend more than
		// fuzzyness beyond the exon, but may lie inside it.
		if(exons.isEmpty()) {
			match &= (exon.getStart() - block.getReferenceStart()) <= fuzzyness;
			match &= (block.getReferenceStart()+block.getLength()) - (exon.getStop()+1) <= fuzzyness;
		} else {
			Exon end = exons.remove(exons.size()-1);
			EditableAlignmentBlock endBlock = readBlocks.remove(readBlocks.size()-1);
			match &= (exon.getStart() - block.getReferenceStart()) <= fuzzyness &&
					Math.abs((block.getReferenceStart()+block.getLength()) - (exon.getStop()+1)) <= fuzzyness;
			// The first block may start and the last block end inside their exon; at the
			// junctions, and for inner blocks, the exon borders must match within fuzzyness.
			match &= Math.abs(endBlock.getReferenceStart() - end.getStart()) <= fuzzyness &&
					(endBlock.getReferenceStart()+endBlock.getLength()) - (end.getStop()+1) <= fuzzyness;
		}
		for(int x = 0; match && x < exons.size(); x++) {
			block = readBlocks.get(x);
			exon = exons.get(x);
			match &= Math.abs(block.getReferenceStart() - exon.getStart()) <= fuzzyness &&
					Math.abs((block.getReferenceStart()+block.getLength()) - (exon.getStop()+1)) <= fuzzyness;
		}
		return match;
	}
	
	/**
	 * Determines if the SAM record matches the union transcript of a given gene.
	 * @param read input SAM record.
	 * @param g gene that is matched against.
	 * @return whether or not the SAM record matches the union transcript of the given gene.
	 */
	public static boolean matchesUnionTranscript(SAMRecord read, Gene g) {
		List<AlignmentBlock> readBlocks = read.getAlignmentBlocks();
		List<Exon> exons = g.getUnionTranscript().getExons();
		// More blocks than union exons means at least one block cannot be contained in its own
		// exon.
		if(readBlocks.size() > exons.size()) return false;
		return readBlocks.stream().allMatch(b -> exons.stream().anyMatch(e ->
				b.getReferenceStart() >= e.getStart() && 
				b.getReferenceStart()+b.getLength() <= e.getStart()+e.getSize()));
	}
	
	// ########## UTILITY METHODS ##########
	
	/**
	 * Filters input SAM record by fusing contiguous alignment blocks on the reference sequence.
	 * @param read input SAM record.
	 * @return list of filtered {@link EditableAlignmentBlock}s.
	 * @see SAMRecord
	 */
	public static List<EditableAlignmentBlock> filterBlocks(SAMRecord read) {
		return filterBlocks(read.getAlignmentBlocks());
	}
	
	/**
	 * Filters input list of {@link AlignmentBlock}s by fusing contiguous ones on the reference sequence.
	 * @param input input list of alignment blocks.
	 * @return filtered list of alignment blocks.
	 * @see AlignmentBlock
	 */
	public static List<EditableAlignmentBlock> filterBlocks(List<AlignmentBlock> input) {
		List<EditableAlignmentBlock> output = new ArrayList<>(input.size());
		input.forEach(b -> {
			if(output.isEmpty()) output.add(new EditableAlignmentBlock(b,0));
			else {
				EditableAlignmentBlock lastBlock = output.get(output.size()-1);
				// Blocks touching end to start on the reference (e.g. split only by an insertion)
				// are fused into one block.
				if(lastBlock.getReferenceStart() + lastBlock.getLength() == b.getReferenceStart()) {
					lastBlock.addLength(b.getLength());
				} else {
					output.add(new EditableAlignmentBlock(b,0));
				}
			}
		});
		return output;
	}
	
	/**
	 * Converts the blocks of the input SAM record into intron blocks.
	 * @param read input SAM record.
	 * @return list of integer arrays containing the start and stop of intron blocks.
	 * @see SAMRecord
	 */
	public static List<int[]> convertToIntronBlocks(SAMRecord read) {
		return convertToIntronBlocks(read.getAlignmentBlocks().stream().map(b -> new EditableAlignmentBlock(b,0)).collect(Collectors.toList()));
	}
	
	/**
	 * Converts the blocks of the input list of alignment blocks into intron blocks.
	 * @param exons input list of alignment blocks.
	 * @return list of integer arrays containing the start and stop of intron blocks.
	 * @see AlignmentBlock
	 */
	public static List<int[]> convertToIntronBlocks(List<EditableAlignmentBlock> exons) {
		List<int[]> introns = new LinkedList<>();
		// Each gap between consecutive blocks becomes [end of first block, start of next], e.g.
		// blocks 100+50 and 200+30 give intron {150, 200}.
		for(int x = 0; x < exons.size()-1; x++) {
			EditableAlignmentBlock exon1 = exons.get(x);
			EditableAlignmentBlock exon2 = exons.get(x+1);
			introns.add(new int[] {exon1.getReferenceStart() + exon1.getLength(), exon2.getReferenceStart()});
		}
		return introns;
	}
	
	/**
	 * Identifies a read pair based on mapping location and strand.
	 * @param fw forward SAM record.
	 * @param rw reverse SAM record.
	 * @return id based on reference name, strand and the merged alignment blocks of both reads.
	 */
	protected static String getIdentifier(SAMRecord fw, SAMRecord rw) {
		StringBuilder sb = new StringBuilder(fw.getReferenceName()).
				append(fw.getReadNegativeStrandFlag());
		List<int[]> mergedBlocks = Utils.mergeAlignmentBlocks(fw, rw);
		// The "|" after each merged block keeps adjacent coordinates apart in the identifier.
		mergedBlocks.forEach(b -> sb.append(b[0]).append(b[1]).append("|"));
		return sb.toString();
	}
}
