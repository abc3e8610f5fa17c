/*
 * Decides whether a gid candidate from one of three numbered sources may replace the current one.
 * A larger number wins at once, while an equal or smaller one must wait out a guard time. A
 * separate check accepts source-1 candidates only after enough votes inside a time window.
 */
package com.pellerio.pddprice;

/**
 * gid 切换策略：按候选来源的优先级与距上次切换的时间决定是否切换，
 * 源码型候选还需在时间窗内获得足够票数才采纳。
 */
final class GidPolicy {

    /** 候选来源优先级（1=源码型，2=网络型，3=意图型） */
    static final int PRI_BODY = 1;
    static final int PRI_NET = 2;
    static final int PRI_INTENT = 3;

    /** 低优先级候选需要连续投票的最小次数与最大等待时长 */
    static final int BODY_MIN_VOTES = 2;
    static final int BODY_MIN_VOTES_STRONG = 3;
    static final long BODY_VOTE_WINDOW_MS = 5000L;

    /** 来自同一优先级的切换的最小节流，防抖动 */
    static final long SAME_GUARD_MS = 800L;
    /** 比当前优先级低的候选至少要等这么久才能切换 */
    static final long LOW_GUARD_MS = 3000L;

    private GidPolicy() {
    }

    /**
     * @param currentPriority 当前链路定格优先级（{@code <= 0} 表示从未定格）
     * @param newPriority     待切换候选的优先级
     * @param elapsedMs       距上次切换已过的毫秒数
     */
    public static boolean allowSwitch(int currentPriority, int newPriority, long elapsedMs) {
        // With nothing settled yet, any candidate is accepted.
        if (currentPriority <= 0) {
            return true;
        }
        // 更高级，立刻允许
        if (newPriority > currentPriority) {
            return true;
        }
        // Reached only when the current priority is at least as large, so a source-3 candidate can
        // replace another source-3 one without waiting.
        if (newPriority >= PRI_INTENT) {
            // 意图型一律信任
            return true;
        }
        if (newPriority == currentPriority) {
            return elapsedMs >= SAME_GUARD_MS;
        }
        // 比当前级别低，要等更久
        return elapsedMs >= LOW_GUARD_MS;
    }

    /**
     * 源码型候选的校验：票数够且首票至今在 250ms 到 {@code BODY_VOTE_WINDOW_MS} 之间时可采纳。
     */
    public static boolean bodyConfirmed(int votes, long firstVoteAt, long now, int requiredVotes) {
        if (votes < requiredVotes) {
            return false;
        }
        // Example with 2 required votes and the first vote at 1000: now 1200 gives span 200 and
        // fails, 1300 passes, and 7000 exceeds 5000 and fails.
        long span = now - firstVoteAt;
        return span >= 250L && span <= BODY_VOTE_WINDOW_MS;
    }
}
