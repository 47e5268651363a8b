/*
 * A scheduler task whose execute method has an empty body, so a run receives the request context
 * and parameter map and returns without reading either.
 */
package kd.fi.calx.algox.diff;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;

public class BalanceRecalTask extends AbstractTask {
	private static final Log logger = LogFactory.getLog(BalanceRecalTask.class);
	
	@Override
	public void execute(RequestContext ctx, Map<String, Object> paramMap) throws KDException {
	}
}
