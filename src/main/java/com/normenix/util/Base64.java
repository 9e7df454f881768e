package com.normenix.util;

import java.io.IOException;

/**
 * Base64 encoding and decoding of byte arrays.
 */
public final class Base64 {
  private static final byte [] encodeAlphabet = {
      'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N',
      'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z',
      'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'i', 'j', 'k', 'l', 'm', 'n',
      'o', 'p', 'q', 'r', 's', 't', 'u', 'v', 'w', 'x', 'y', 'z',
      '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
      '+', '/'};

  private static byte[] decodeTable = new byte[128];

	static {
		for (int i = 0; i < encodeAlphabet.length; i++) {
			decodeTable[encodeAlphabet[i]] = (byte)i;
		}
	}

  private Base64() {}

  public static final byte[] encode(byte[] content)
      throws IOException
  {
  	if (content == null) {
  		return content;
  	}

    byte[] encoding;
    if (content.length == 0)
      return content; // empty array
    else
      encoding = new byte[(content.length + 2) / 3 * 4];

    int i = 0, outputIndex = 0;

    // transform as long as there is at least one full 3 byte group
    while (i < content.length - 2) {
      encoding[outputIndex++] = encodeAlphabet[(content[i] >>> 2) & 0x3F]; // first six bits of content[i]
      encoding[outputIndex++] = encodeAlphabet[((content[i] << 4) & 0x3F) | ((content[i + 1] >>> 4) & 0x0F)]; // last two bits of content[i], first four bits of content[i+1]
      encoding[outputIndex++] = encodeAlphabet[((content[i + 1] << 2) & 0x3F) | ((content[i + 2] >>> 6) & 0x03)]; // last four bits of content[i+1], first two bits of content[i+2]
      encoding[outputIndex++] = encodeAlphabet[(content[i + 2]) & 0x3F]; // last six bits of content[i+2]
      i += 3;
    }

    // if the last group has not three bytes
    if (i < content.length) {
      encoding[outputIndex++] = encodeAlphabet[(content[i] >>> 2) & 0x3F]; // first six bits of content[i]
      if (i < content.length - 1) {
        encoding[outputIndex++] = encodeAlphabet[((content[i] << 4) & 0x3F) | ((content[i + 1] >>> 4) & 0x0F)]; // last two bits of content[i], first four bits of content[i+1]
        encoding[outputIndex++] = encodeAlphabet[(content[i + 1] << 2) & 0x3F]; // last four bits of content[i+1]
      } else {
        encoding[outputIndex++] = encodeAlphabet[(content[i] << 4) & 0x3F];
      }
    }

    // equals-padding
    for (int i2 = outputIndex; i2 < encoding.length; i2++) {
      encoding[i2] = '=';
    }
    return encoding;
  }

  public static final byte[] decode(byte[] content)
      throws IOException
  {
    if (content == null || content.length == 0) {
    	return content;
    }

	int equalCount = 1;
    for (; content[content.length - equalCount] == '='; equalCount++);

    byte[] decoding = new byte[content.length - content.length / 4 - equalCount + 1];
    content = (byte[]) content.clone();
    for (int i = 0; i < content.length; i++) {
      content[i] = decodeTable[content[i]];
    }
    int i = 0, outputIndex = 0;
    while (outputIndex < decoding.length - 2) {
      decoding[outputIndex] = (byte) ((((content[i] << 2) & 0xFF) | ((content[i + 1] >>> 4) & 0x03)));
      decoding[outputIndex + 1] = (byte) ((((content[i + 1] << 4) & 0xFF) | ((content[i + 2] >>> 2) & 0x0F)));
      decoding[outputIndex + 2] = (byte) ((((content[i + 2] << 6) & 0xFF) | (content[i + 3] & 0x3F)));
      i = i + 4;
      outputIndex = outputIndex + 3;
    }
    if (outputIndex < decoding.length)
     decoding[outputIndex] = (byte) ((((content[i] << 2) & 0xFF) | ((content[i + 1] >>> 4) & 0x03)));
    outputIndex++;
    if (outputIndex < decoding.length)
     decoding[outputIndex] = (byte) ((((content[i + 1] << 4) & 0xFF) | ((content[i + 2] >>> 2) & 0x0F)));
    return decoding;
  }
}
