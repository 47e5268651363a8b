/* Stand-in for the host platform: a formula of a conversion rule. */
package kd.bos.entity.botp;

public class CRFormula {
}
