// Stand-in for the map SDK's MKSuggestionResult: the places a suggestion search found.
package com.baidu.mapapi.search;

import java.util.List;

public class MKSuggestionResult {

	private final List<MKSuggestionInfo> suggestions;

	MKSuggestionResult(List<MKSuggestionInfo> suggestions) {
		this.suggestions = suggestions;
	}

	public int getSuggestionNum() {
		return suggestions.size();
	}

	public MKSuggestionInfo getSuggestion(int i) {
		return suggestions.get(i);
	}
}
