/*
 * Empty abstract generic base bounded to Result subtypes, with no members.
 */
package app.result;

public abstract class ResultBase<R extends Result>{
}
