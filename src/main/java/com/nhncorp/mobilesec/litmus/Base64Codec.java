/*
 * Converts bytes to and from standard Base64 with '=' padding, keeping both sides as byte arrays.
 * The static block builds two tables: encodeTable maps the 6-bit values 0..63 to characters, and
 * decodeTable maps character codes back to values, or to -1. encode turns each 3-byte group into
 * four characters and pads the leftover bytes. decode sizes its output from the trailing padding
 * and reverses the grouping.
 */
package com.nhncorp.mobilesec.litmus;

import java.util.Arrays;

/**
 * A base64 encoder-decoder library.
 * 
 */

public final class Base64Codec {
    private final static byte[] encodeTable;
    private final static byte[] decodeTable;
    static {
	decodeTable = new byte['\u00ff'];
	Arrays.fill(decodeTable, (byte) -1); // Invalid Characters

	for (int i = 'Z'; i >= 'A'; i--)
	    decodeTable[i] = (byte) (i - 'A'); // A ~ Z (0~25)

	for (int i = 'z'; i >= 'a'; i--)
	    decodeTable[i] = (byte) (i - 'a' + 'Z' - 'A' + 1); // a ~ z (26~51)

	for (int i = '9'; i >= '0'; i--)
	    decodeTable[i] = (byte) (i - '0' + 'Z' - 'A' + 'z' - 'a' + 2); // 0 ~ 9
									   // (52~61)

	decodeTable['+'] = (byte) ('Z' - 'A' + 'z' - 'a' + '9' - '0' + 3); // + 62
	decodeTable['/'] = (byte) ('Z' - 'A' + 'z' - 'a' + '9' - '0' + 4); // / 63

	encodeTable = new byte[]{(byte)'A', (byte)'B', (byte)'C', (byte)'D', (byte)'E',
			(byte)'F', (byte)'G', (byte)'H', (byte)'I', (byte)'J',
			(byte)'K', (byte)'L', (byte)'M', (byte)'N', (byte)'O',
			(byte)'P', (byte)'Q', (byte)'R', (byte)'S', (byte)'T',
			(byte)'U', (byte)'V', (byte)'W', (byte)'X', (byte)'Y',
			(byte)'Z', (byte)'a', (byte)'b', (byte)'c', (byte)'d',
			(byte)'e', (byte)'f', (byte)'g', (byte)'h', (byte)'i',
			(byte)'j', (byte)'k', (byte)'l', (byte)'m', (byte)'n',
			(byte)'o', (byte)'p', (byte)'q', (byte)'r', (byte)'s',
			(byte)'t', (byte)'u', (byte)'v', (byte)'w', (byte)'x',
			(byte)'y', (byte)'z', (byte)'0', (byte)'1', (byte)'2',
			(byte)'3', (byte)'4', (byte)'5', (byte)'6', (byte)'7',
			(byte)'8', (byte)'9', (byte)'+', (byte)'/' };

    }

    /**
     * Returns whether the given bytes are valid Base64 encoded bytes.
     * 
     * @param msg
     *            A byte array.
     * @return {@code true}, if the array is in valid Base64 format.
     */
    public static boolean isValidBase64(byte[] msg) {
	// An empty array counts as valid. Each byte is judged alone: negative bytes (0x80..0xFF) fail
	// the range test before indexing, and '=' passes at any position, so the length and padding
	// placement are not checked.
	final int len = msg.length;
	if (len == 0)
	    return true;

	for (int i = 0; i < len; i++)
	    if (msg[i] >= 0 && msg[i] < decodeTable.length &&
		    (msg[i] == '=' || decodeTable[msg[i]] != -1))
		continue;
	    else
		return false;

	return true;
    }

    public static byte[] encode(byte[] msg){
	byte fourSet[]; // 6bits * 4 = 24bits

	// Every 24 input bits become four characters, and a partial group still takes a full four.
	// Example: 5 bytes = 40 bits, so qty is 1 and rest is 16, giving 8 output bytes.
	final int lengthByBit = msg.length << 3;
	final int rest = lengthByBit % 24; // 16: 2 bytes left | 8: 1 byte left | 0: None
	final int qty = lengthByBit / 24; // Num of Sets. 8Bits==1Octet
	fourSet = new byte[rest != 0 ? (qty + 1) << 2 : qty << 2];

	byte temp8bit1;
	byte temp8bit2;
	byte temp8bit3;
	byte temp6bit1;
	byte temp6bit2;
	byte temp6bit3;
	int offset;
	int i;
	for (i = 0; i < qty; i++) {
	    offset = i * 3;
	    temp8bit1 = msg[offset];
	    temp8bit2 = msg[offset + 1];
	    temp8bit3 = msg[offset + 2];
	    temp6bit3 = (byte) (temp8bit2 & 0x0f);
	    temp6bit2 = (byte) (temp8bit1 & 0x03);

	    offset = i << 2; // * 4
	    // Shifting a negative byte right copies the sign bit in, and the XOR with 0xc0 clears the
	    // two copied bits. For example, 0x80 >> 2 is -32; after ^ 0xc0 and the byte cast it is 32,
	    // the top six bits read as unsigned. The 0xf0 and 0xfc masks below do the same for shifts
	    // of 4 and 6.
	    fourSet[offset++] = encodeTable[(temp8bit1 & 0x80) == 0 ? (byte) (temp8bit1 >> 2) : (byte) (temp8bit1 >> 2 ^ 0xc0)];
	    temp6bit1 = (temp8bit2 & 0x80) == 0 ? (byte) (temp8bit2 >> 4) : (byte) (temp8bit2 >> 4 ^ 0xf0);
	    fourSet[offset++] = encodeTable[temp6bit1 | (temp6bit2 << 4)];

	    temp6bit2 = (temp8bit3 & 0x80) == 0 ? (byte) (temp8bit3 >> 6) : (byte) (temp8bit3 >> 6 ^ 0xfc);

	    fourSet[offset++] = encodeTable[(temp6bit3 << 2) | temp6bit2];
	    fourSet[offset] = encodeTable[temp8bit3 & 0x3f];
	}
	final int inPos = i * 3;

	offset = i << 2; // * 4
	// One leftover byte gives two characters plus '=='. Two leftover bytes give three characters
	// plus '='. When rest is 0 nothing more is written.
	switch (rest) {
	    case 8:
		temp8bit1 = msg[inPos];
		temp6bit2 = (byte) (temp8bit1 & 0x03);

		fourSet[offset++] = encodeTable[(temp8bit1 & 0x80) == 0 ? 
			(byte) (temp8bit1 >> 2) : (byte) (temp8bit1 >> 2 ^ 0xc0)];
		fourSet[offset++] = encodeTable[(byte) (temp6bit2 << 4)];
		fourSet[offset++] = '=';
		fourSet[offset] = '=';
		break;

	    case 16:	
		temp8bit1 = msg[inPos];
		temp8bit2 = msg[inPos + 1];

		temp6bit3 = (byte) (temp8bit2 & 0x0f);
		temp6bit2 = (byte) (temp8bit1 & 0x03);

		fourSet[offset++] = encodeTable[(temp8bit1 & 0x80) == 0 ? 
				(byte) (temp8bit1 >> 2) : (byte) (temp8bit1 >> 2 ^ 0xc0)];

		temp6bit1 = (temp8bit2 & 0x80) == 0 ? 
				(byte) (temp8bit2 >> 4) : (byte) (temp8bit2 >> 4 ^ 0xf0);

		fourSet[offset++] = encodeTable[temp6bit1 | (temp6bit2 << 4)];
		fourSet[offset++] = encodeTable[(byte) (temp6bit3 << 2)];
		fourSet[offset] = '=';
	}

	return fourSet;
    }

    /**
     * Decodes the given Base64 encoded byte array.
     * 
     * @param msg
     *            an array of Base64 encoded characters. {@code msg.length}
     *            should be {@code msg.length % 4 == 0}.
     * @return a new byte array holding the decoded bytes.
     */
    public static byte[] decode(byte[] msg) {
	if (msg.length == 0)
	    return new byte[0];

	byte threeSet[]; // 8bits * 3

	final int qty = msg.length / 4;

	int offset = 0;
	byte temp6bit1;
	byte temp6bit2;
	byte temp6bit3;
	byte temp6bit4;
	byte temp8bit1;

	// skip the trailing padding; input made only of padding decodes to nothing
	int lastRealBytePos = msg.length;
	while (msg[lastRealBytePos - 1] == '=')
	    if (--lastRealBytePos == 0)
		return new byte[0];
	// Each group of four characters yields three bytes and each '=' removes one, so the size is
	// the count of non-padding characters minus the group count. 'TWE=' gives 3 - 1 = 2 bytes;
	// 'TQ==' gives 2 - 1 = 1.
	threeSet = new byte[lastRealBytePos - qty];

	for (int i = 0; i < qty; i++) {
	    offset = i << 2; // * 4

	    // The last two characters are read raw so they can be compared with '=' before decoding.
	    // No character is validated: an invalid ASCII code decodes as -1, and a byte of 0x80 or
	    // above is a negative index that throws ArrayIndexOutOfBoundsException.
	    temp6bit3 = msg[offset + 2];
	    temp6bit4 = msg[offset + 3];
	    temp6bit1 = decodeTable[msg[offset]];
	    temp6bit2 = decodeTable[msg[offset + 1]];

	    offset = i * 3;
	    if (temp6bit3 != '=' && temp6bit4 != '=') {
		temp6bit3 = decodeTable[temp6bit3];
		temp6bit4 = decodeTable[temp6bit4];

		// The three bytes are rebuilt from four 6-bit values. The first byte is all of value one
		// plus the top two bits of value two. The second is value two's low nibble plus the top
		// four bits of value three. The third is value three's low two bits plus value four.
		threeSet[offset++] = (byte) ((temp6bit1 << 2) | (temp6bit2 >> 4));
		temp8bit1 = (byte) ((temp6bit2 & 0x0f) << 4);
		threeSet[offset++] = (byte) ((-33 & (temp6bit3 >> 2 & 0x0f)) | temp8bit1);
		temp8bit1 = (byte) (temp6bit3 << 6);
		threeSet[offset] = (byte) (temp8bit1 | temp6bit4);
	    } else {
		if (temp6bit3 == '=') {
		    threeSet[offset] = (byte) ((temp6bit1 << 2) | (temp6bit2 >> 4));
		} else if (temp6bit4 == '=') {
		    temp6bit3 = decodeTable[temp6bit3];

		    threeSet[offset] = (byte) ((temp6bit1 << 2) | (temp6bit2 >> 4));
		    temp8bit1 = (byte) ((-33 & (temp6bit3 >> 2 & 0x0f)) | 
			    ((temp6bit2 & 0x0f) << 4));
		    threeSet[offset + 1] = temp8bit1;
		}
	    }
	}

	return threeSet;
    }
}
