/*
 * Annotates one aligned read against a genome annotation. analyze gathers alignment statistics,
 * the same-strand genes whose fuzzyness-widened span contains the read, the distance to the
 * nearest same-strand gene and an antisense flag. For each hit gene it also records the
 * transcripts and the union transcript that the read's blocks fit. Reads get a key built from
 * reference, strand and block coordinates, and each annotation receives the list shared under its
 * key in the caller's readList map. save then stores the annotation, in NUR mode only when its PCR
 * index is 0; the static helpers merge, split and compare htsjdk alignment blocks with exon
 * borders, and isSplitInconsistent applies them to a read pair.
 */
package analyzer;

import genomic.Exon;
import genomic.Gene;
import genomic.Transcript;
import genomic.annotation.GenomeAnnotation;
import genomic.annotation.SingleReadAnnotation;

import gnu.trove.map.hash.THashMap;

import htsjdk.samtools.AlignmentBlock;
import htsjdk.samtools.Cigar;
import htsjdk.samtools.CigarElement;
import htsjdk.samtools.CigarOperator;
import htsjdk.samtools.SAMRecord;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class SingleReadAnnotator extends Annotator<SingleReadAnnotation>{
	/**
	 * Number of bases by which gene bounds are widened on each side and by which block and exon
	 * borders may differ; the two-argument constructor sets it to 0.
	 */
	private final int fuzzyness;
	
	public SingleReadAnnotator(GenomeAnnotation ga,  Mode m) {
		this(ga, m, 0);
	}
	
	public SingleReadAnnotator(GenomeAnnotation ga,  Mode m, int f){
		super(ga,m);
		this.fuzzyness = f;
	}
	
	/**
	 * Single-end entry point: passes null as the mate, and the overriding analyze reads only fw.
	 */
	public SingleReadAnnotation analyze(SAMRecord read, Map<String, List<SingleReadAnnotation>> readList, String mapper){
		return analyze(read, null, readList, mapper);
	}
	
	@Override
	protected SingleReadAnnotation analyze(SAMRecord fw, SAMRecord rw, 
			Map<String, List<SingleReadAnnotation>> readList, String mapper) {
		List<Gene> matchedGenes = new LinkedList<>();
		Map<Gene,List<Transcript>> matchedTrans = new THashMap<>();
		List<Boolean> matchedUnionTrans = new LinkedList<>();
		// Integer.MAX_VALUE marks that no same-strand gene has been measured yet; the value
		// becomes 0 once any same-strand gene contains or partly overlaps the fragment, and then
		// stays 0.
		long geneDistance = Integer.MAX_VALUE;
		boolean antiSense = false;

		final int fragmentStart = fw.getAlignmentStart();
		final int fragmentEnd = fw.getAlignmentEnd();
		final int mismatchCount = getMismatchCount(fw);
		final int clippingSize = getClippingSize(fw);
		final int readLength = getReadLength(fw);
		final int splitCount = getSplitCount(fw);

		//collect genes around the fragment and compute the distance to the nearest one
		Iterator<Gene> it = getGenomeAnnotation().iterator(fw.getReferenceName(), fragmentStart, fragmentEnd);
		while(it.hasNext()){
			Gene g = it.next();
			final int geneStart =  g.getStart() - fuzzyness;
			final int geneEnd =  g.getStop() + fuzzyness;

			// A gene on the opposite strand never becomes a hit and never affects the distance; it
			// only sets antiSense when its widened span contains the whole fragment.
			if(g.isNegativeStrand() != fw.getReadNegativeStrandFlag()){
				if(!antiSense && geneStart <= fragmentStart && geneEnd >= fragmentEnd){
					antiSense = true;
				}
			} else if(geneStart <= fragmentStart && geneEnd >= fragmentEnd){
				matchedGenes.add(g);
				geneDistance = 0;
			} else if(geneDistance != 0) {
				// Partial overlap: a widened gene border lies strictly inside the fragment, so the
				// distance is 0 even though the gene is not added as a hit.
				if((geneStart > fragmentStart && geneStart < fragmentEnd) || 
						(geneEnd > fragmentStart && geneEnd < fragmentEnd)){
					geneDistance = 0;
				} else {
					// The gene end is measured against fragmentStart and the gene start against
					// fragmentEnd. For example, a gene at 100..200 and a fragment at 250..300
					// give min(50,200)-1 = 49.
					int minDistance = Math.min(Math.abs(geneEnd - fragmentStart), 
							Math.abs(geneStart - fragmentEnd)) - 1;
					geneDistance = Math.min(geneDistance, minDistance);
				}
			}
		}

		// If the region iterator yielded no same-strand gene, this falls back to scanning every
		// gene on the reference, using unwidened bounds. The result stays Integer.MAX_VALUE when
		// the reference has no same-strand gene.
		if(geneDistance == Integer.MAX_VALUE){
			geneDistance = getGenomeAnnotation().stream(fw.getReferenceName(), null, null)
			.filter(g1 -> g1.isNegativeStrand() == fw.getReadNegativeStrandFlag())
			.mapToInt(g1 -> Math.min(Math.abs(g1.getStop() - fragmentStart), 
					Math.abs(g1.getStart() - fragmentEnd)) - 1)
			.min().orElse(Integer.MAX_VALUE);
			if(geneDistance < 0)//fragment touches a gene
				geneDistance = 0;
		}

		//sort hits by gene IDs
		Collections.sort(matchedGenes,(g1,g2) -> g1.getId()
				.compareTo(g2.getId()));	

		// Genes are visited in sorted id order, so matchedUnionTrans gets one flag per gene at the
		// same index the gene has in matchedGenes.
		matchedGenes.forEach(g -> {
			//find all matching transcripts
			List<Transcript> matched = g.getTranscriptsSorted().stream()
					.filter(t -> matchesTranscript(fw, t, fuzzyness))
					.collect(Collectors.toList());
			matchedTrans.put(g, matched);	

			//check if read matches Union-Transcript only if no transcript matched
			// otherwise a match with a transcript always matches with the union-transcript
			if(matched.size() > 0){
				matchedUnionTrans.add(true);
			} else {
				matchedUnionTrans.add(matchesUnionTranscript(fw, g));
			}
		});

		//generate new annotation
		String identifier = getIdentifier(fw);
		// Reads with identical keys share one list object across calls that use the same readList;
		// creating the list on first sight keeps get from returning null.
		if(!readList.containsKey(identifier)) {
			readList.put(identifier, new LinkedList<>());
		}
		List<SingleReadAnnotation> pcrDuplicates = readList.get(identifier);

		return new SingleReadAnnotation(fw,fragmentStart,fragmentEnd
				,pcrDuplicates,mismatchCount,readLength,clippingSize,splitCount
				,matchedGenes,matchedTrans,matchedUnionTrans,geneDistance,antiSense);
	}

	@Override
	protected void save(File samFile, SingleReadAnnotation annotation) {
		switch(getMode()){
		// In NUR mode an annotation is stored only if its PCR index is 0; every other mode stores
		// all annotations under their sequence name.
		case NUR: 
			if(annotation.getPCRIndex() == 0){
				addAnnotation(samFile, annotation.getSeqName(), annotation);
			}
			break;
		default:
			addAnnotation(samFile, annotation.getSeqName(), annotation);
			break;
		}		
	}

	/*########################### Helper Functions ########################*/
	public static int getCigarValue(Cigar c, CigarOperator o){
		for (CigarElement e : c.getCigarElements()) {
			if (e.getOperator().equals(o)) {
				return e.getLength();
			}
		}
		return 0;
	}

	public static int getSplitCount(SAMRecord fw){
		// Counts the gaps between raw alignment blocks that have nonzero reference width, such as
		// deletions or skips. Zero-width gaps, as between two M blocks split only by an insertion,
		// are dropped.
		List<int[]> fwIntrons = convertToIntronBlocks(fw);

		//Remove empty blocks
		for(int x = 0; x < fwIntrons.size(); x++){
			int[] fwIntron = fwIntrons.get(x);
			// Arrays compare by identity, so remove(Object) deletes exactly this element; x--
			// revisits the index that the next element has shifted into.
			if(fwIntron[0] == fwIntron[1]){
				fwIntrons.remove(fwIntron);
				x--;
			}
		}	
		return fwIntrons.size();
	}
	public static int getMismatchCount(SAMRecord read) {
		// Tag priority is NM, then nM, then XM; the first tag present wins, and a read carrying
		// none counts as 0 mismatches.
		if(read.getAttribute("NM") != null)
			return read.getIntegerAttribute("NM");
		if(read.getAttribute("nM") != null)
			return (int)read.getAttribute("nM");
		if(read.getAttribute("XM") != null)
			return (int)read.getAttribute("XM");
		else
			return 0;
	}
	public static int getClippingSize(SAMRecord read) {
		// Counts clipped bases at both ends as the offsets between unclipped and aligned
		// positions; for example, 5S90M3S gives 5 + 3 = 8.
		return Math.abs(read.getUnclippedStart() - read.getAlignmentStart()) 
				+ Math.abs(read.getUnclippedEnd() - read.getAlignmentEnd());
	}
	public static int getReadLength(SAMRecord read) {
		return read.getReadLength();
	}

	public static boolean isSplitInconsistent(SAMRecord fw, SAMRecord rw) {
		// With maxInDel 0 only blocks that touch or overlap are merged, so any deletion or skip
		// still separates blocks.
		List<EditableAlignmentBlock> fwFiltered = filterBlocks(fw);
		List<EditableAlignmentBlock> rwFiltered = filterBlocks(rw);

		//if not at least one of the reads is split return false before other computations are uses
		if(fwFiltered.size() < 2 && rwFiltered.size() < 2)
			return false;

		// Introns are half-open gaps [end of one block, start of the next). A block of the other
		// read conflicts with an intron when it starts inside it, ends inside it, or spans it. For
		// example, an fw intron [200,300) against an rw block at 250..270 is inconsistent.
		List<int[]> fwIntrons = convertToIntronBlocks(fwFiltered);
		List<int[]> rwIntrons = convertToIntronBlocks(rwFiltered);

		//check for overlapping Blocks
		boolean splitInconsistent = fwFiltered.stream().anyMatch(block -> rwIntrons.stream()
				.anyMatch(intron -> 
				(block.getReferenceStart() >= intron[0] 								//Start block in intron
				&& block.getReferenceStart() < intron[1])
				|| (block.getReferenceStart() + block.getLength() > intron[0] 	//Stop block in intron
				&& block.getReferenceStart() + block.getLength() < intron[1])
				|| (block.getReferenceStart() < intron[0] 						//Block overlapps intron
				&& block.getReferenceStart() + block.getLength() >= intron[1])
				));

		// Same test with the two reads' roles swapped, so a conflict in either direction counts.
		splitInconsistent |= rwFiltered.stream().anyMatch(block -> fwIntrons.stream()
				.anyMatch(intron -> 
				(block.getReferenceStart() >= intron[0] 								//Start block in intron
				&& block.getReferenceStart() < intron[1])
				|| (block.getReferenceStart() + block.getLength() > intron[0] 	//Stop block in intron
				&& block.getReferenceStart() + block.getLength() < intron[1])
				|| (block.getReferenceStart() < intron[0] 						//Block overlapps intron
				&& block.getReferenceStart() + block.getLength() >= intron[1])
				));

		return splitInconsistent;
	}

	public static boolean matchesTranscript(SAMRecord read, Transcript t, int fuzzyness) {
		boolean match = true;
		// Merges blocks whose gap is at most 5 bases, then requires exactly one merged block per
		// exon that getExons returns for the read's start minus one and the summed merged length.
		List<EditableAlignmentBlock> readBlocks = filterBlocksInDel(read.getAlignmentBlocks(), 5);

		List<Exon> exons = t.getExons(read.getAlignmentStart() -1, 
				readBlocks.stream().mapToInt(b -> b.getLength()).sum());

		if(readBlocks.size() != exons.size()){
			return false;
		} else {
			Exon startExon = exons.remove(0);
			EditableAlignmentBlock startBlock = readBlocks.remove(0);
			// With a single block, the block only must not start more than fuzzyness before the
			// exon start or end more than fuzzyness past the exon end, so any read lying inside
			// the exon matches. Block ends are exclusive and exon stops inclusive, hence stop + 1.
			if(exons.isEmpty()){
				match &= startExon.getStart() - startBlock.getReferenceStart() <= fuzzyness;
				match &= startBlock.getReferenceStart() + startBlock.getLength() 
				- (startExon.getStop() + 1) <= fuzzyness;
			}else {
				// With several blocks, the first block's start and the last block's end are
				// one-sided as in the single case. The inner borders (first block's end, last
				// block's start) must equal the exon borders within fuzzyness. For example, exon
				// 100..199 against a block starting at 100 with length 100 gives 200 - 200 = 0.
				Exon endExon = exons.remove(exons.size()-1);
				EditableAlignmentBlock endBlock = readBlocks.remove(readBlocks.size()-1);

				match &= startExon.getStart() - startBlock.getReferenceStart() <= fuzzyness
						&& Math.abs(startBlock.getReferenceStart() + startBlock.getLength() 
						- (startExon.getStop() + 1)) <= fuzzyness;

				match &= Math.abs(endBlock.getReferenceStart() - endExon.getStart()) <= fuzzyness
						&& endBlock.getReferenceStart() + endBlock.getLength() 
						- (endExon.getStop() + 1) <= fuzzyness;
			}

			// The first and last pairs are already removed, so x walks the remaining inner pairs,
			// which still line up by index.
			int x = 0;
			EditableAlignmentBlock readBlock = null;
			Exon exon = null;
			// Inner blocks must match exon borders on both sides within fuzzyness.
			while(match && x < exons.size()){
				readBlock = readBlocks.get(x);
				exon = exons.get(x);
				match &= Math.abs(readBlock.getReferenceStart() - exon.getStart()) <= fuzzyness
				&& Math.abs(readBlock.getReferenceStart() + readBlock.getLength() 
				- (exon.getStop() + 1)) <= fuzzyness;
				x++;
			}

			return match;
		}
	}

	public static boolean matchesUnionTranscript(SAMRecord read, Gene g) {
		// Unlike matchesTranscript, this uses the raw blocks and no fuzzyness: each block must lie
		// wholly inside one union exon, whose end is start + size. Having more blocks than exons
		// fails at once.
		List<AlignmentBlock> readBlocks = read.getAlignmentBlocks();
		List<Exon> exons = g.getUnionTranscript().getExons();
		
		if(readBlocks.size() > exons.size()){
			return false;
		} else {
			return readBlocks.stream().allMatch(b -> 
				exons.stream().anyMatch(e -> 
					b.getReferenceStart() >= e.getStart()
					&& b.getReferenceStart() + b.getLength() <= e.getStart() + e.getSize())
			);
		}
	}

	/*############################# Block Helpers #############################*/
	public static List<EditableAlignmentBlock> filterBlocks(SAMRecord read) {
		return filterBlocks(read.getAlignmentBlocks());
	}
	
	public static List<EditableAlignmentBlock> filterBlocks(SAMRecord read, int maxInDel) {
		return filterBlocksInDel(read.getAlignmentBlocks(),maxInDel);
	}
	
	public static List<EditableAlignmentBlock> filterBlocksInDel(List<AlignmentBlock> input, int maxInDel) {
		// Walks the blocks in order and extends the last output block when the gap from its end to
		// the next start is at most maxInDel, adding the gap to the length. For example, blocks
		// 100+50 and 153+40 with maxInDel 5 have a gap of 3 and merge to length 50+3+40 = 93. When
		// maxInDel is not negative, zero or negative gaps merge.
		List<EditableAlignmentBlock> output = new ArrayList<>(input.size());
		input.forEach(b -> {
			if(output.isEmpty()){
				output.add(new EditableAlignmentBlock(b, 0));
			} else {
				EditableAlignmentBlock lastBlock = output.get(output.size()-1);
				final int inDelDiff = b.getReferenceStart() - (lastBlock.getReferenceStart() + lastBlock.getLength());
				if(inDelDiff <= maxInDel) {
					lastBlock.addLength(inDelDiff + b.getLength());
				}else {
					output.add(new EditableAlignmentBlock(b, 0));
				}
			}
		});
		return output;
	}

	public static List<EditableAlignmentBlock> filterBlocks(List<AlignmentBlock> input) {
		return filterBlocksInDel(input, 0);
	}

	public static List<int[]> convertToIntronBlocks(SAMRecord read) {
		// Wraps the raw blocks without merging, so zero-width gaps appear in the result.
		return convertToIntronBlocks(read.getAlignmentBlocks().stream()
				.map(b -> new EditableAlignmentBlock(b, 0)).collect(Collectors.toList()));
	}
	/**
	 * n blocks yield n - 1 intervals, and fewer than two blocks give an empty list.
	 */
	public static List<int[]> convertToIntronBlocks(List<EditableAlignmentBlock> exons) {
		List<int[]> introns = new LinkedList<>();
		for(int x = 0; x < exons.size() - 1; x++) {
			EditableAlignmentBlock exon1 = exons.get(x);
			EditableAlignmentBlock exon2 = exons.get(x+1);
			introns.add(new int[]{
					exon1.getReferenceStart() + exon1.getLength(), 
					exon2.getReferenceStart()});
		}

		return introns;
	}
	
	/**
	 * The key is the reference name and strand flag, then each raw block's start and exclusive end
	 * followed by "|"; analyze gives reads with the same key a shared duplicate list.
	 */
	protected static String getIdentifier(SAMRecord fw){
		StringBuilder sb = new StringBuilder(fw.getReferenceName())
				.append(fw.getReadNegativeStrandFlag());

		fw.getAlignmentBlocks().forEach(b -> 
		sb
				.append(b.getReferenceStart())
				.append(b.getReferenceStart()+b.getLength())
		.append("|") );

		return sb.toString();
	}

}
