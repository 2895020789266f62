package SelmeZo;

// Step that passes its input through unchanged and builds a root node from the context
class QueryStep extends QueryStepBase {

  @Override
  protected void prepare() throws Exception {

  }

  @Override
  protected QueryNode apply(QueryNode root) throws Exception {
    return root;
  }

  /**
   * The root is built at level 0 from the step's context.
   */
  @Override
  protected QueryNode createRoot() throws Exception {
    return new QueryNodeBuilder(context, null).setLevel(0).build();
  }
}
