# Bundled startup file: runs the user's own .zshenv with their ZDOTDIR, then points zsh back at this folder.
if (( ${+WTFCODE_USER_ZDOTDIR} )); then export ZDOTDIR=$WTFCODE_USER_ZDOTDIR; else unset ZDOTDIR; fi
if [[ -f ${ZDOTDIR:-$HOME}/.zshenv ]]; then source ${ZDOTDIR:-$HOME}/.zshenv; fi
# The user's file may have set a ZDOTDIR of its own: the next files are read from there.
if (( ${+ZDOTDIR} )); then WTFCODE_USER_ZDOTDIR=$ZDOTDIR; fi
ZDOTDIR=$WTFCODE_ZSH_STARTUP
