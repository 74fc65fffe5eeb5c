/*
 * Reads a GTF annotation from the first argument. Then, for each of three directories given as the
 * second to fourth arguments, it annotates every ".sam" file with one shared SingleReadAnnotator
 * in NRP mode. For each group it puts all annotations into an interval tree, keeps the read length
 * of every annotation, and keeps mismatch counts only for annotations whose sequence name is not
 * "*". Each list is written as one comma-separated line to a file in the working directory. The
 * groups run strictly one after another with the same code; a failed output file only prints its
 * error, while an IOException caught by the outer block skips the rest of the run.
 */
package cysaria;

import analyzer.Annotator;
import analyzer.SingleReadAnnotator;

import augmentedTree.IntervalTree;

import genomic.annotation.GenomeAnnotation;
import genomic.annotation.SingleReadAnnotation;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;

import parser.GTFParser;

public class SamAnalyzer {
    
    public static void main(String[] args) {
        // File.listFiles returns null when the path is not a readable directory, so the for-each
        // loop over it further down would then throw NullPointerException. The suffix test is
        // case-sensitive, so "x.SAM" is skipped.
        File lastPath = new File(args[1]);
        File[] lastBamFiles = lastPath.listFiles(f -> f.getName().endsWith(".sam"));
        
        File bwaPath = new File(args[2]);
        File[] bwaBamFiles = bwaPath.listFiles(f -> f.getName().endsWith(".sam"));
        
        File graphMapPath = new File(args[3]);
        File[] gmBamFiles = graphMapPath.listFiles(f -> f.getName().endsWith(".sam"));
            
        try {
            GenomeAnnotation ga = GTFParser.parse(args[0]);
            System.out.println("Genes in GA:" + ga.getGenes().size());
            
            // One annotator serves all three groups; each file is registered with add before
            // getAnnotations is asked for it.
            SingleReadAnnotator sra = new SingleReadAnnotator(ga, Annotator.Mode.NRP);
            
            System.out.println("Last:");
            // Maps a group label ("last", "bwa", "gm") to the tree holding all of that group's
            // annotations.
            HashMap<String, IntervalTree<SingleReadAnnotation>> annotations = new HashMap<>();
            IntervalTree<SingleReadAnnotation> itLast = new IntervalTree<>();
            ArrayList<Integer> lastLengths = new ArrayList<>();
            ArrayList<Integer> lastMM = new ArrayList<>();
            // The annotations of each file are fetched twice: the first pass takes every
            // annotation, the second only those with a sequence name other than "*", which SAM
            // uses for unmapped reads, so the lengths list can be longer than the mismatch list.
            for (File bam : lastBamFiles) {
                sra.add(bam);
                sra.getAnnotations(bam).forEach(a -> {
                    itLast.add(a);
                    lastLengths.add(a.getReadLength());
                });
                sra.getAnnotations(bam).stream().filter(a -> !a.getSeqName().equals("*")).forEach(a -> { 
                    lastMM.add(a.getMismatchCount());
                });
            }
            annotations.put("last", itLast);
            
            // The prefix starts empty so there is no leading separator, e.g. [100, 250] is written
            // as "100, 250" with no newline, and an empty list leaves an empty file. The catch
            // covers both a file that cannot be opened and an unknown charset.
            try (PrintWriter writer = new PrintWriter("lastLengths.txt", "UTF-8")) {
                String prefix = "";
                for (Integer i : lastLengths) {
                    writer.print(prefix + i);
                    prefix = ", ";
                }
            } catch (IOException e) {
                System.err.println(e);
            }
            
            try (PrintWriter writer = new PrintWriter("lastMMs.txt", "UTF-8")) {
                String prefix = "";
                for (Integer i : lastMM) {
                    writer.print(prefix + i);
                    prefix = ", ";
                }
            } catch (IOException e) {
                System.err.println(e);
            }
            
            // Same steps as the first group, reusing the annotator, with its own tree and lists.
            System.out.println("BWA:");
            IntervalTree<SingleReadAnnotation> itBwa = new IntervalTree<>();
            ArrayList<Integer> bwaLengths = new ArrayList<>();
            ArrayList<Integer> bwaMM = new ArrayList<>();
            for (File bam : bwaBamFiles) {
                sra.add(bam);
                sra.getAnnotations(bam).forEach(a -> {
                    itBwa.add(a);
                    bwaLengths.add(a.getReadLength());
                });
                sra.getAnnotations(bam).stream().filter(a -> !a.getSeqName().equals("*")).forEach(a -> { 
                    bwaMM.add(a.getMismatchCount());
                });
            }
            annotations.put("bwa", itBwa);
            
            try (PrintWriter writer = new PrintWriter("bwaLengths.txt", "UTF-8")) {
                String prefix = "";
                for (Integer i : bwaLengths) {
                    writer.print(prefix + i);
                    prefix = ", ";
                }
            } catch (IOException e) {
                System.err.println(e);
            }
            
            try (PrintWriter writer = new PrintWriter("bwaMMs.txt", "UTF-8")) {
                String prefix = "";
                for (Integer i : bwaMM) {
                    writer.print(prefix + i);
                    prefix = ", ";
                }
            } catch (IOException e) {
                System.err.println(e);
            }
            
            // Third group, same steps; its tree is stored under "gm".
            System.out.println("GraphMap:");
            IntervalTree<SingleReadAnnotation> itgm = new IntervalTree<>();
            ArrayList<Integer> gmLengths = new ArrayList<>();
            ArrayList<Integer> gmMM = new ArrayList<>();
            for (File bam : gmBamFiles) {
                sra.add(bam);
                sra.getAnnotations(bam).forEach(a -> {
                    itgm.add(a);
                    gmLengths.add(a.getReadLength());
                });
                sra.getAnnotations(bam).stream().filter(a -> !a.getSeqName().equals("*")).forEach(a -> { 
                    gmMM.add(a.getMismatchCount());
                });
            }
            annotations.put("gm", itgm);
            
            try (PrintWriter writer = new PrintWriter("gmLengths.txt", "UTF-8")) {
                String prefix = "";
                for (Integer i : gmLengths) {
                    writer.print(prefix + i);
                    prefix = ", ";
                }
            } catch (IOException e) {
                System.err.println(e);
            }
            
            try (PrintWriter writer = new PrintWriter("gmMMs.txt", "UTF-8")) {
                String prefix = "";
                for (Integer i : gmMM) {
                    writer.print(prefix + i);
                    prefix = ", ";
                }
            } catch (IOException e) {
                System.err.println(e);
            }
        } catch (IOException e) {
            System.err.println(e);
        }
        // Printed whether or not an exception was caught above.
        System.out.println("break");
    }

}
