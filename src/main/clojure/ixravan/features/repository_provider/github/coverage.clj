;; Formats the coverage check run's name from its branch.
(ns ixravan.features.repository-provider.github.coverage
  "Names of the coverage check runs that PR analyses post to GitHub.")

(defn check-run-name [branch]
  (format "Code Coverage (%s)" branch))
