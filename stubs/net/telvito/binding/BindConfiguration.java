// Stand-in for the maker's binding library, which can't be had: only what DbDescribe calls.
package net.telvito.binding;

public final class BindConfiguration {

	private final boolean nodesElementsEverywhere;

	private BindConfiguration(final boolean nodesElementsEverywhere) {
		this.nodesElementsEverywhere = nodesElementsEverywhere;
	}

	public static Builder newBuilder() {
		return new Builder();
	}

	/**
	 * Whether an array bound to one node that holds a list takes the list's items as its entries.
	 */
	public boolean isNodesElementsEverywhere() {
		return nodesElementsEverywhere;
	}

	public static final class Builder {

		private boolean nodesElementsEverywhere;

		public Builder setNodesElementsEverywhere(final boolean nodesElementsEverywhere) {
			this.nodesElementsEverywhere = nodesElementsEverywhere;
			return this;
		}

		public BindConfiguration build() {
			return new BindConfiguration(nodesElementsEverywhere);
		}
	}
}
