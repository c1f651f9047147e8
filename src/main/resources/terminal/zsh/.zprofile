# Bundled startup file: runs the user's own .zprofile with their ZDOTDIR, then points zsh back at this folder.
if (( ${+WTFCODE_USER_ZDOTDIR} )); then export ZDOTDIR=$WTFCODE_USER_ZDOTDIR; else unset ZDOTDIR; fi
if [[ -f ${ZDOTDIR:-$HOME}/.zprofile ]]; then source ${ZDOTDIR:-$HOME}/.zprofile; fi
# The user's file may have set a ZDOTDIR of its own: the next files are read from there.
if (( ${+ZDOTDIR} )); then WTFCODE_USER_ZDOTDIR=$ZDOTDIR; fi
ZDOTDIR=$WTFCODE_ZSH_STARTUP
