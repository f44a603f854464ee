/*
 * Two-way converter between objects and strings, named by getID.
 */
package biz.wellenex.quarterback.gjsa;

public interface ClassParser {

    public String obj2Str(Object o);

    public Object str2Obj(Str2ObjParamParser st2p);
    
    public String getID();

}
