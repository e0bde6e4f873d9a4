;; Names of the delta check runs, the title prefix of superseded runs, and the key of the per-PR
;; lock for updating check runs.
(ns ixravan.features.repository-provider.github.delta
  "Names of the Code Health delta check runs that PR analyses post to GitHub.")

(def superseded-title-prefix "Superseded: ")

(defn check-run-name
  "The delta check run of a PR is named after the branch it is compared with."
  [branch]
  (format "Code Health Delta (%s)" branch))

;; One key per PR url, so updates to one PR's runs share a lock.
(defn checkrun-update-lock-key [pr-url]
  (str "github-checkrun-update:" pr-url))
