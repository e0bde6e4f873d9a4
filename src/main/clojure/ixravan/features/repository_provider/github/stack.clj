;; Detects when a GitHub pull request has been stacked on a branch other than its target, and marks
;; its older check runs on the head commit as neutral so readers look at the runs named after the
;; stack base. supersede-stale-check-runs drives the flow: it lists the head commit's check runs,
;; and superseded-updates picks ours by external id whose name no longer matches the current
;; branch. apply-updates! then posts one neutral update per run, all under the PR's check run
;; update lock.
(ns ^{:doc "Handling of GitHub PR Stacks: when a PR becomes part of a stack its check runs
  are renamed after the stack base branch, so the old check runs are superseded."} ixravan.features.repository-provider.github.stack
  (:require [clojure.string :as str]
            [ixravan.features.repository-provider.github.checks :as checks]
            [ixravan.features.repository-provider.github.coverage :as github-coverage]
            [ixravan.features.repository-provider.github.delta :as github-delta]
            [ixravan.util.locks :as locks]
            [taoensso.timbre :as log]))

(defn stack-retargets?
  "True when the PR is stacked on a base other than its own target branch.
  Cheap pre-check (no DB/git) before looking up projects for a stacked PR."
  [pull-request]
  ;; A missing stack base gives nil, which str/blank? counts as blank, so an unstacked PR returns
  ;; false.
  (let [stack-ref (-> pull-request :stack :base :ref)]
    (and (not (str/blank? stack-ref))
         (not= stack-ref (-> pull-request :base :ref)))))

(defn check-branch-changed?
  "True when stacking the PR changes the branch its check runs are named after."
  [pull-request check-branch]
  (not= check-branch (-> pull-request :base :ref)))

(def ^:private check-types
  "Check type -> external id prefix and check run name for a branch."
  {:ch  {:prefix "PR#"   :name-fn github-delta/check-run-name}
   :cov {:prefix "COV#"  :name-fn github-coverage/check-run-name}})

(defn current-check-names
  "External id -> current check run name, for check types whose branch changed.
  `check-branches` is a map of check type (:ch, :cov) -> branch the check is now named after."
  [pr-url check-branches]
  ;; For example, {:ch "main"} with pr-url "u" yields {"PR#u" (github-delta/check-run-name
  ;; "main")}, one entry per check type passed in.
  (into {}
        (for [[typ branch] check-branches
              :let [{:keys [prefix name-fn]} (check-types typ)]]
          [(str prefix pr-url) (name-fn branch)])))

(defn superseded-check-runs
  "Our check runs for the PR, of the types in `check-branches`, that aren't named after the new branch
  and haven't been superseded yet."
  [check-runs pr-url check-branches]
  (let [names (current-check-names pr-url check-branches)]
    (filter (fn [check-run]
              ;; Runs whose external id is not in the map yield nil and are dropped, so other apps'
              ;; runs and unaffected check types are left alone.
              (when-let [current-name (names (:external_id check-run))]
                (and (not= current-name (:name check-run))
                     ;; A neutral conclusion marks a run already superseded, so a repeated pass
                     ;; does not post the same update again.
                     (not= "neutral" (:conclusion check-run)))))
            check-runs)))

(defn superseded-update [stack-branch]
  {:conclusion "neutral"
   :output {:title (format "%sPR is now part of a PR Stack based on %s" github-delta/superseded-title-prefix stack-branch)
            :summary (format "This PR was stacked. See the check runs named after `%s` for current results." stack-branch)}})

(defn superseded-updates
  "Check run url -> update body pairs for our old check runs that got superseded by stacking the PR."
  [check-runs pull-request check-branches]
  ;; Every superseded run gets the same body, which names the stack base ref rather than the
  ;; per-type branches.
  (let [update (superseded-update (-> pull-request :stack :base :ref))]
    (for [{:keys [url]} (superseded-check-runs check-runs (:url pull-request) check-branches)]
      [url update])))

(defn apply-updates!
  "Calls `(update-fn url body)` for each update. A failed update is logged and the rest continue."
  [update-fn updates]
  (doseq [[url body] updates]
    ;; Each update has its own try, so one failed call does not stop the remaining updates.
    (try
      (log/infof "Superseding check run url=%s" url)
      (update-fn url body)
      (catch Exception e
        (log/warnf e "Could not supersede check run url=%s" url)))))

(defn supersede-stale-check-runs
  "Marks our old check runs on the PR head commit as neutral after the PR got stacked.
  Only check types in `check-branches` (check type -> new branch) are affected.
  Holds the PR's check run update lock so results being posted to old check runs don't overwrite this."
  [auth repo-url pull-request check-branches]
  ;; An empty map returns nil without taking the lock or calling GitHub.
  (when (seq check-branches)
    ;; with-open releases the lock when the body finishes or throws, including a failed listing.
    (with-open [_ (locks/lock-singleton! (github-delta/checkrun-update-lock-key (:url pull-request)))]
      (apply-updates! #(checks/update-check-run auth %1 %2)
                      (superseded-updates (checks/list-check-runs-for-ref auth repo-url (-> pull-request :head :sha))
                                          pull-request
                                          check-branches)))))
