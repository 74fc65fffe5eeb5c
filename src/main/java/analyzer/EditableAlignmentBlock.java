package analyzer;

import htsjdk.samtools.AlignmentBlock;

/**
 * Alignment block whose length can grow, so that neighbouring blocks can be fused.
 */
public class EditableAlignmentBlock {

	private final int referenceStart;
	private int length;

	public EditableAlignmentBlock(AlignmentBlock block, int lengthChange) {
		this.referenceStart = block.getReferenceStart();
		this.length = block.getLength() + lengthChange;
	}

	public int getReferenceStart() {
		return referenceStart;
	}

	public int getLength() {
		return length;
	}

	public void addLength(int add) {
		length += add;
	}
}
