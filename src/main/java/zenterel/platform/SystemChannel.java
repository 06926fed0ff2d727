package zenterel.platform;

import org.zenterel.framework.core.DData;
import org.zenterel.framework.core.hs.Txt;

/**
 * The base of channels. For each request the web container fills ro with the request's values,
 * calls StartMethod, then the @Link method when StartMethod gave true, then FinishMethod, and
 * answers with what the page gave to toPrint.
 */
public abstract class SystemChannel {
    protected DData ro = new DData();
    Txt print = new Txt();

    public abstract Boolean StartMethod() throws Exception;

    public abstract void FinishMethod() throws Exception;

    protected void toPrint(Txt txt) {
        print = txt;
    }
}
