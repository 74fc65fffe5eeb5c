/*
 * Collects, per annotation source, per-biotype integer lists from getTranscriptsByGeneBioType and
 * plots each biotype as a CDF with one series per source. addAnnotation also keeps, per biotype,
 * the ten genes with the most transcripts across all sources added so far. analyze must run after
 * every addAnnotation call and before export, because it builds the biotype order that export
 * relies on. That order ranks biotypes ascending by how many values above 1 they hold across all
 * sources; exportHTML writes the plots and lists the top genes under each one.
 */
package analyzer;

import genomic.Gene;
import genomic.annotation.GenomeAnnotation;

import gnu.trove.map.hash.THashMap;
import gnu.trove.set.hash.THashSet;

import helper.Config;
import helper.HTMLWriter;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import plotter.CDFPlot;

public class TranscriptsByBiotypeAnalyzer implements Analyzer {
	/**
	 * Maps source file to biotype to integer values; adding a source again replaces its earlier
	 * entry.
	 */
	private final THashMap<File,Map<String,List<Integer>>> dataList = new THashMap<>();
	private final THashSet<String> bioTypeList = new THashSet<>();
	private ArrayList<String> sortedTypeList;
	private THashMap<String, Integer> geneCountByBioType;
	private final THashMap<String, List<Gene>> topGenesByBioType = new THashMap<>();

	@Override
	public void addAnnotation(GenomeAnnotation ga) {
		Map<String, List<Integer>> list = ga.getTranscriptsByGeneBioType();
		this.dataList.put(ga.getSource(),list);
		this.bioTypeList.addAll(list.keySet());
		list.keySet().forEach(bioType -> {
			if(!topGenesByBioType.containsKey(bioType)){
				topGenesByBioType.put(bioType, new LinkedList<>());
			}
			// This annotation's candidates are sorted by descending transcript count, and the best
			// ten are merged into the running list. The list is then re-sorted and cut back to
			// ten, so after several sources it holds the overall top ten.
			List<Gene> topCandidates = ga.getGenesByGeneBioType(bioType);
			Collections.sort(topCandidates,(g1,g2) -> Integer.compare(g2.getNumOfTrans(), g1.getNumOfTrans()));
			topGenesByBioType.get(bioType).addAll(topCandidates.subList(0, Math.min(10, topCandidates.size())));
			Collections.sort(topGenesByBioType.get(bioType),(g1,g2) -> Integer.compare(g2.getNumOfTrans(), g1.getNumOfTrans()));
			topGenesByBioType.put(bioType,
					topGenesByBioType.get(bioType).subList(0, Math.min(10, topGenesByBioType.get(bioType).size())));
		});
			
		
	}

	@Override
	public void analyze() {
		geneCountByBioType = new THashMap<>();
		bioTypeList.forEach(bioType -> {
			geneCountByBioType.put(bioType, 0);
			dataList.forEach((k,v) -> {
				if(v.containsKey(bioType)){
					// For example, values [1, 3, 2] in one source and [5] in another give 2 + 1 =
					// 3.
					geneCountByBioType.put(bioType, geneCountByBioType.get(bioType) + 
							(int)v.get(bioType).stream().filter(i -> i > 1).count());
				}
			});
		});
		this.sortedTypeList = new ArrayList<>(bioTypeList);
		Collections.sort(sortedTypeList, (bioType1, bioType2) -> geneCountByBioType.get(bioType1)
				.compareTo(geneCountByBioType.get(bioType2)));
	}
	
	@Override
	public void export(Format f) {
		// HTML writes plots to the temporary path and the page to the output path; ALL writes both
		// to the output path; PLOTS writes only the images.
		switch(f){
		case PLOTS:
			exportPlots(Config.getPathOutput());
			break;
		case HTML:
			exportHTML(Config.getPathTmp());
			break;
		case ALL:
			exportHTML(Config.getPathOutput());
		}			
	}
	
	private List<File> exportPlots(String path){
		LinkedList<File> outFiles = new LinkedList<>();
		this.sortedTypeList.forEach(bioType -> {
	    	File f1 = new File(path + bioType + ".png");
	    	outFiles.add(f1);
	    	CDFPlot p = new CDFPlot("Number of genes","Number of transcripts",bioType);
	    	dataList.forEach((k,v) -> {
	    		if(v.containsKey(bioType))
	    			p.addValues(k.getName(), v.get(bioType));
	    	});
	    	p.plot(f1);
	    });
		return outFiles;
	}

	public void exportHTML(String path) {
		List<File> files = exportPlots(path);
		LinkedList<List<String>> comments = new LinkedList<>();
		// Iterates the same sortedTypeList as exportPlots, so the n-th comment list belongs to the
		// n-th plot file.
		sortedTypeList.forEach(bioType -> {
			comments.add(
					topGenesByBioType.get(bioType).stream()
					.map(g -> "<a target='_blank' href='http://www.ensembl.org/Homo_sapiens/Gene/Summary?db=core;g="
							+ g.getId() + "'>" + g.getId() + "</a> "
							+ g.getAttribute("gene_name") + " "
							+ bioType + " "
							+ g.getSeqname() +" "
							+ g.getStrand() + " "
							+ g.getStart() + " "
							+ g.getStop() + " "
							+ g.getNumOfTrans() + " "
							+ g.getNumOfCDS())
					.collect(Collectors.toList())
					);
		});

		HTMLWriter.createPlotOverview(files, comments, 
				Config.getPathOutput() + "transcriptsByBioType.html");
	}

	@Override
	public void analyze(String annotMap) {
		
	}

}
