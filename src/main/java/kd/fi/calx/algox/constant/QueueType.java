/*
 * String codes telling the in queue, "0", from the out queue, "1".
 */
package kd.fi.calx.algox.constant;

public class QueueType
{
  public static final String INQUEUE = "0";
  public static final String OUTQUEUE = "1";
}
