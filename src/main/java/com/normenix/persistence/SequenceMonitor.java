/*
 * Runs an endless loop that reads the latest value of a sequence, records each value in a set
 * supplied by the caller, and stops the whole JVM with status -1 as soon as a value is seen a
 * second time. After each new value it prints the current thread and the value, then sleeps for a
 * random interval. It serves to detect duplicate sequence numbers handed out across runs or
 * threads sharing the same set.
 */
package com.normenix.persistence;

import java.util.HashSet;

class SequenceMonitor implements Runnable {
  /**
   * Values already observed, boxed as Integer; owned by whoever constructs the monitor.
   */
  private final HashSet seen;
  SequenceMonitor(HashSet hashset) { seen = hashset; }
  /**
  * The overriden method for the running thread.
  */
  @Override
public void run() {
    int mode = DatabaseEntity.mode;
    try {
      System.out.println(new StringBuffer().append(unscramble("")).append(Thread.currentThread()).toString());
      while (true) {
        int seq = Sequence.getLast(unscramble(""));
        Object obj = new Integer(seq);
        check: {
          // A repeated value prints the value and the set size, then System.exit ends the process,
          // so the loop never continues past a duplicate.
          if (seen.contains(obj)) {
             System.out.println(new StringBuffer().append(unscramble("")).append(seq).toString());
             System.out.println(new StringBuffer().append(unscramble("")).append(seen.size()).toString());
             System.exit(-1);
             if (mode == 0) break check;
          }
          else seen.add(obj);
          System.out.println(new StringBuffer().append(Thread.currentThread()).append("").append(seq).toString());
        }
        // Random pause between 0 and 1000 ms; an interrupt here throws and ends the loop through
        // the catch below.
        Thread.sleep((long)(1000D * Math.random()));
      }
    } catch(Exception e) {
       e.printStackTrace();
     }
  }
/**
 * Each character is XORed with one of five fixed key characters chosen by its index modulo 5, so
 * applying the method twice with the same key returns the input.
 */
private static String unscramble(String str) {

  char[] ret = str.toCharArray();
  int len = ret.length;
  int counter = 0;
  char key;

  // XOR each character with a key cycling over five values
  do {
    key = ret[counter];
    switch (counter%5) {
      case 0: key ^= 'W'; break;
      case 1: key ^= 'c'; break;
      case 2: key ^= '~'; break;
      case 3: key ^= '+'; break;
      default: key ^= 'l';
    }

    ret[counter] = key;
    counter++;
  } while (counter < len);

  return new String(ret);
}
}
