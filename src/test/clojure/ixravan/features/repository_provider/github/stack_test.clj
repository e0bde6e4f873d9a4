;; Tests the stacked-pull-request handling of the GitHub provider against a local check-run server
;; started by github/start!. It covers superseding stale delta and coverage check runs of a commit,
;; applying updates so that one failure does not stop the rest, and deciding whether a stack base
;; differs from the PR's own base. The server keeps check runs in an atom keyed by string id,
;; numbered from 1 in the order given, so the assertions address runs as "1" to "5".
(ns ixravan.features.repository-provider.github.stack-test
  (:require [clojure.test :refer [deftest is testing]]
            [github-stand-in :as github]
            [ixravan.features.repository-provider.github.coverage :as coverage]
            [ixravan.features.repository-provider.github.delta :as delta]
            [ixravan.features.repository-provider.github.stack :as stack]))

;; The stack base feature-a differs from the PR base main, and that difference is what makes this
;; PR retarget in the last test.
(def ^:private pull-request
  {:url "https://github.com/acme/shop/pull/7" :head {:sha "abc"}
   :base {:ref "main"} :stack {:base {:ref "feature-a"}}})

(deftest stacking-a-pr-supersedes-its-old-check-runs
  ;; Run 1 is the delta run for the old base main, and run 5 is the coverage run for it. Run 2 is
  ;; the delta run for the current base feature-a, run 3 is already neutral, and run 4 has another
  ;; external id. Run 1 is throttled once, so its first PATCH is answered 429 before the retry
  ;; succeeds.
  (let [pr-url (:url pull-request)
        github (github/start! [{:head_sha "abc" :external_id (str "PR#" pr-url) :name (delta/check-run-name "main")}
                               {:head_sha "abc" :external_id (str "PR#" pr-url) :name (delta/check-run-name "feature-a")}
                               {:head_sha "abc" :external_id (str "PR#" pr-url) :name "old" :conclusion "neutral"}
                               {:head_sha "abc" :external_id "someone-else" :name "lint"}
                               {:head_sha "abc" :external_id (str "COV#" pr-url) :name (coverage/check-run-name "main")}]
                              {:throttle-patches [1]})]
    (try
      ;; Feature-a is passed as the current base for both the delta (:ch) and the coverage (:cov)
      ;; runs.
      (stack/supersede-stale-check-runs {:token "t" :api-url (:api-url github)}
                                        "https://github.com/acme/shop" pull-request {:ch "feature-a" :cov "feature-a"})
      (let [runs @(:check-runs github)]
        (testing "our old delta and coverage runs are superseded, the throttled PATCH after its retry"
          ;; Run 3 is left out because it was neutral before the call, so the runs that are neutral
          ;; afterwards must be exactly 1 and 5.
          (is (= #{"1" "5"} (set (keep (fn [[id run]] (when (= "neutral" (:conclusion run)) id)) (dissoc runs "3")))))
          (is (.startsWith ^String (get-in runs ["1" :output :title]) delta/superseded-title-prefix)))
        (testing "runs of other apps, already neutral ones and current ones are left alone"
          (is (= "old" (get-in runs ["3" :name])))
          (is (nil? (get-in runs ["3" :output])))
          (is (nil? (get-in runs ["2" :conclusion])))
          (is (nil? (get-in runs ["4" :conclusion])))))
      ;; The server is stopped even when the call or an assertion throws.
      (finally ((:stop github))))))

(deftest a-failed-update-does-not-stop-the-others
  (let [calls (atom [])]
    ;; The updater throws for "a", and the recorded calls show that "b" is still attempted
    ;; afterwards.
    (stack/apply-updates! (fn [url _] (swap! calls conj url) (when (= url "a") (throw (ex-info "boom" {}))))
                          [["a" {}] ["b" {}]])
    (is (= ["a" "b"] @calls))))

(deftest stack-retargets-only-on-another-base
  (is (stack/stack-retargets? pull-request))
  (is (not (stack/stack-retargets? (assoc-in pull-request [:stack :base :ref] "main"))))
  (is (not (stack/stack-retargets? (dissoc pull-request :stack)))))
