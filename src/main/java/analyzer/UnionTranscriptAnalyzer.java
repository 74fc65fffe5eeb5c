/*
 * For every gene of each added annotation, computes the ratio of the longest transcript's size to
 * the union transcript's size. It plots the ratios as one CDF with a series per source file. All
 * addAnnotation calls must come before analyze, which sets inputData to null after filling
 * resultData.
 */
package analyzer;

import genomic.Gene;
import genomic.annotation.GenomeAnnotation;

import helper.Config;
import helper.HTMLWriter;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import plotter.CDFPlot;

public class UnionTranscriptAnalyzer implements Analyzer {
	HashMap<File,List<Gene>> inputData = new HashMap<>();
	HashMap<File,LinkedList<Double>> resultData = new HashMap<>();
	
	@Override
	public void addAnnotation(GenomeAnnotation ga) {
		inputData.put(ga.getSource(), ga.getGenes());
	}
	
	@Override
	public void analyze() {
		inputData.forEach((k,v) -> {
			LinkedList<Double> list = new LinkedList<>();
			v.forEach(g -> {
				// Multiplying by 1.0 forces floating-point division; for example, 1500 / 2000.0
				// gives 0.75.
				list.add(g.getLongestTranscript().getSize() / (g.getUnionTranscript().getSize() * 1.0));
			});
			resultData.put(k, list);
		});
		inputData = null;
	}

	@Override
	public void export(Analyzer.Format f) {
		// PLOTS writes only the image; HTML puts the image in the temporary path and the page in
		// the output path; ALL writes both to the output path.
		switch(f){
		case PLOTS:
			exportPlots(Config.getPathOutput());
			break;
		case HTML:
			HTMLWriter.createPlotOverview(
					exportPlots(Config.getPathTmp()), 
					Config.getPathOutput() + "unionTranscripts.html");
			break;
		case ALL:
			HTMLWriter.createPlotOverview(
					exportPlots(Config.getPathOutput()), 
					Config.getPathOutput() + "unionTranscripts.html");
		}			
	}
	
	private List<File> exportPlots(String path){
		List<File> outFiles = new LinkedList<>();
		File f1 = new File(path + "uniontranscript.png");
		outFiles.add(f1);
    	CDFPlot cdf = new CDFPlot("Number of genes"
				,"Ratio longest / union transcript"
				,"");
    	resultData.forEach((k,v) -> cdf.addValues(k.getName(), v));
		cdf.plot(f1);
		return outFiles;
	}

	@Override
	public void analyze(String annotMap) {
		
	}

}
