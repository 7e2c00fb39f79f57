/*
 * Holds the preview property key names used for node and edge selection, decoded at class load
 * into eleven slots. Eight slots become public constants, and installDefault writes boolean
 * defaults under the remaining three, which GraphWorkspaceImpl calls when it sets up each
 * workspace.
 */
package com.calnobex.graph;

import org.gephi.preview.api.PreviewProperties;

public class SelectionConstants {
	public static final String SELECTED_NODE_ID;
	public static final String DRAGGED_NODE_ID;
	public static final String SELECTED_EDGE_FROM_ID;
	public static final String SELECTED_EDGE_TO_ID;
	public static final String MARKED_NODE_ID;

	public static final String NODE_SELECTION_DROP_EDGE_SELECTION;
	public static final String NODE_SELECTION_DROP_NODE_MARKED;

	public static final String EDGE_SELECTION_DROP_NODE_SELECTION;



	private static final String[] propertyKeys;

	/**
	 * Private so the class is used only through its static members.
	 */
	private SelectionConstants() {
	}

	static {
		// Property keys are stored encoded in two packed strings of length-prefixed chunks
		String[] keys = new String[11];
		// Reads the two packed strings in turn with the same length-prefixed chunk scheme; count
		// keeps rising across both, so chunks of the second string fill the slots after the first
		// string's.
		int count = 0;
		String packed = "";
		int packedLength = packed.length();
		char chunkLength = '\u0015';
		int offset = -1;
		boolean secondPart = false;

		while(true) {
			offset++;
			keys[count++] = decode(packed.substring(offset, offset + chunkLength));
			offset += chunkLength;
			if(offset < packedLength) {
				chunkLength = packed.charAt(offset);
				continue;
			}
			if(secondPart) {
				break;
			}

			// Switching to the second string resets offset to -1 and sets its own first chunk
			// length, and the flag makes the loop stop when that string is used up.
			packed = "";
			packedLength = packed.length();
			chunkLength = '\u0010';
			offset = -1;
			secondPart = true;
		}

		propertyKeys = keys;
		// Slots map to constants out of declaration order, so changing the packed data or the
		// indices changes which key each constant gets.
		DRAGGED_NODE_ID = propertyKeys[1];

		SELECTED_EDGE_FROM_ID = propertyKeys[0];
		SELECTED_NODE_ID = propertyKeys[9];
		MARKED_NODE_ID = propertyKeys[6];

		SELECTED_EDGE_TO_ID = propertyKeys[10];

		NODE_SELECTION_DROP_EDGE_SELECTION = propertyKeys[5];
		NODE_SELECTION_DROP_NODE_MARKED = propertyKeys[7];
		EDGE_SELECTION_DROP_NODE_SELECTION = propertyKeys[3];
	}

	/**
	 * Same XOR scheme as in GraphWorkspaceImpl but with a different 7-key cycle, so the two
	 * decoders cannot be swapped.
	 */
	private static String decode(String encoded) {
		char[] data = encoded.toCharArray();
		int index = 0;
		do {
			int key;
			switch(index % 7) {
				case 0:
					key = 33;
					break;
				case 1:
					key = 97;
					break;
				case 2:
					key = 108;
					break;
				case 3:
					key = 33;
					break;
				case 4:
					key = 36;
					break;
				case 5:
					key = 117;
					break;
				default:
					key = 38;
			}

			data[index] = (char)(data[index] ^ key);
			index++;
		} while(index < data.length);
		return new String(data).intern();
	}

	/**
	 * Writes only slots 2, 8 and 4, none of which is exposed as a public constant.
	 */
	public static void installDefault(PreviewProperties properties) {
		properties.putValue(propertyKeys[2], true);
		properties.putValue(propertyKeys[8], true);
		properties.putValue(propertyKeys[4], false);
	}
}
