# Bundled startup file, the last a login shell reads: runs the user's own .zlogin and leaves ZDOTDIR
# as the user had it.
if (( ${+WTFCODE_USER_ZDOTDIR} )); then export ZDOTDIR=$WTFCODE_USER_ZDOTDIR; else unset ZDOTDIR; fi
if [[ -f ${ZDOTDIR:-$HOME}/.zlogin ]]; then source ${ZDOTDIR:-$HOME}/.zlogin; fi
