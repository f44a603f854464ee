/*
 * Lets a logic expression filter server replies by testing the wrapped expression against each
 * reply's result object, not the reply itself.
 */
package biz.wellenex.quarterback.gjsa;

import biz.wellenex.quarterback.util.logic.FilterExpr;
import biz.wellenex.quarterback.util.logic.LogicExpr;

public class ServerReplyFilterExpr extends FilterExpr {

	public ServerReplyFilterExpr(LogicExpr e1x) {
		super(e1x);
	}

	@Override
	public boolean evaluate(Object universe) {
		return e1.evaluate(((biz.wellenex.quarterback.gjsa.ServerReply) universe).getResult());
	}
}
