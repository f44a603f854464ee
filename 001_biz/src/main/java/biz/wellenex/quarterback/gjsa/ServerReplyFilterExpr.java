package biz.wellenex.quarterback.gjsa;

import biz.wellenex.quarterback.util.logic.FilterExpr;
import biz.wellenex.quarterback.util.logic.LogicExpr;

/** ServerReplyFilterExpr is an adapter for
 * {@link biz.wellenex.quarterback.util.logic.FilterExpr FilterExpr}
 * that evaluates its expression on the
 * {@link ServerReply#getResult result} of a ServerReply
 * instead of on the object itself.
 */
public class ServerReplyFilterExpr extends FilterExpr
 {

  public ServerReplyFilterExpr( LogicExpr e1x)
  {
    super( e1x);
  }

  /** Answers the query <i>universe</i> with the expected boolean result.
   */
  public boolean evaluate( Object universe)
  { boolean result;
    // The universe must be a ServerReply or a ClassCastException follows; the expression sees only
    // its result.
    result = e1.evaluate( ((ServerReply)universe).getResult());
    return result;
  };

  /**
   * Always empty; no result set is produced for replies.
   */
  public int[] getResultSet( LogicExpr.UniverseGenerator generator)
  { return new int[0];  };

  public void convertValues( LogicExpr.Converter c)
  { e1.convertValues( c);  };
};
